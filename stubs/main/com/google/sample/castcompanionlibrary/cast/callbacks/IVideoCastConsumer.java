/*
 * Declares the cast manager's events as default methods, so a consumer may implement the interface
 * directly; the library's interface has no bodies and leaves them to VideoCastConsumerImpl.
 */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;

import java.util.Locale;

/**
 * Replacement of the Cast Companion Library's IVideoCastConsumer (the library is not served): the
 * events of the cast manager that this project handles; each does nothing unless overridden.
 */
public interface IVideoCastConsumer {
    default void onConnected() {}
    default void onDisconnected() {}
    default boolean onConnectionFailed(ConnectionResult result) { return true; }
    default void onUiVisibilityChanged(boolean visible) {}
    default void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {}
    default boolean onApplicationConnectionFailed(int errorCode) { return true; }
    default void onApplicationStatusChanged(String appStatus) {}
    default void onVolumeChanged(double value, boolean isMute) {}
    default void onApplicationStopFailed(int errorCode) {}
    default void onRemovedNamespace() {}
    default void onDataMessageSendFailed(int errorCode) {}
    default void onDataMessageReceived(String message) {}
    default void onTextTrackStyleChanged(TextTrackStyle style) {}
    default void onTextTrackEnabledChanged(boolean isEnabled) {}
    default void onTextTrackLocaleChanged(Locale locale) {}
    default void onConnectionSuspended(int cause) {}
    default void onConnectivityRecovered() {}
    default void onCastDeviceDetected(MediaRouter.RouteInfo info) {}
    default void onRemoteMediaPlayerMetadataUpdated() {}
    default void onApplicationDisconnected(int errorCode) {}
    default void onCastAvailabilityChanged(boolean castPresent) {}
    default void onRemoteMediaPlayerStatusUpdated() {}
    default void onFailed(int resourceId, int statusCode) {}
}
