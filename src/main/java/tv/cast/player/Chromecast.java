/*
 * Connects a native layer to a Google Cast session. It owns a media route button, passes playback
 * and volume calls to the shared VideoCastManager taken from TvApplication, and reports session
 * and playback outcomes back through the native methods at the end of the class. Commands go out
 * through setContentData and the play, seek and volume wrappers. Results come back through the
 * anonymous consumer, which the manager holds only between onResume and onPause. mIsFresh marks a
 * load that has not yet produced an outcome, and mUseNative gates every native callback until
 * getMediaRouteButton's UI-thread task has run.
 */
package tv.cast.player;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.cnative.tv.IChromecast;
import com.cnative.tv.INativeMRB;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.Locale;

public class Chromecast implements IChromecast {

    private final String TAG = "Chromecast";
    private VideoCastManager mCastMgr = null;
    private NativeMRB mMediaRouteButton = null;
    private IVideoCastConsumer mCastConsumer = null;
    private Activity m_activity = null;
    /**
     * Last media loaded, or adopted from the receiver; setContentData compares against it, and the
     * interrupted-load retry reloads it.
     */
    private MediaInfo mSelectedMedia = null;
    /**
     * True from the moment setContentData starts a load until the first outcome (opened, failed or
     * finished) is handled; it decides whether an idle or failure event means cantOpenFile or a
     * later event.
     */
    private boolean mIsFresh = false;
    /**
     * Stays false until getMediaRouteButton's runnable executes, so no native method is called
     * before the native side has asked for the button.
     */
    private boolean mUseNative = false;

    public Chromecast(Activity activity) {
        Log.d(TAG, "Creating Chromecast");

        m_activity = activity;
        VideoCastManager.checkGooglePlayServices(m_activity);

        // The manager is a process-wide instance held by TvApplication; this call also points it
        // at this activity.
        mCastMgr = TvApplication.getCastManager(m_activity);

        mMediaRouteButton = new NativeMRB(m_activity);
        // Hidden until onCastAvailabilityChanged reports a cast device.
        mMediaRouteButton.setVisibility(View.GONE);

        // -- set cast manager with button --
        mCastMgr.addMediaRouterButton(mMediaRouteButton);

        // -- handle connectivity status and manage session --
        mCastMgr.reconnectSessionIfPossible(m_activity, false);

        // -- override consumer --
        mCastConsumer = new VideoCastConsumerImpl() {

            // The consumer is only created here; the manager starts delivering these callbacks
            // once onResume adds it.
            @Override
            public void onConnected() {
                Log.d(TAG, "VideoCastConsumerImpl: onConnected");
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "VideoCastConsumerImpl: onDisconnected");
                if (mUseNative)
                    connectionClosed();
            }

            @Override
            public boolean onConnectionFailed(ConnectionResult result) {
                Log.d(TAG, "VideoCastConsumerImpl: onConnectionFailed: " + result);
                return true;
            }

            @Override
            public void onUiVisibilityChanged(boolean visible) {
                Log.d(TAG, "VideoCastConsumerImpl: onUiVisibilityChanged: " + visible);
            }

            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata, String
                    sessionId, boolean wasLaunched) {
                Log.d(TAG, "VideoCastConsumerImpl: onApplicationConnected: sessionID: " + sessionId + ", launched: " + wasLaunched);
                if (mUseNative)
                    setConnectedState();
            }

            @Override
            public boolean onApplicationConnectionFailed(int errorCode) {
                Log.e(TAG, "VideoCastConsumerImpl: onApplicationConnectionFailed: " + errorCode);
                return true;
            }

            @Override
            public void onApplicationStatusChanged(String appStatus) {
                Log.d(TAG, "VideoCastConsumerImpl: onApplicationStatusChanged: " + appStatus);
            }

            @Override
            public void onVolumeChanged(double value, boolean isMute) {
                Log.d(TAG, "VideoCastConsumerImpl: onVolumeChanged: " + value + ", mute: " + isMute);
            }

            @Override
            public void onApplicationStopFailed(int errorCode) {
                Log.e(TAG, "VideoCastConsumerImpl: onApplicationStopFailed: " + errorCode);
            }

            @Override
            public void onRemovedNamespace() {
                Log.d(TAG, "VideoCastConsumerImpl: onRemovedNamespace");
            }

            @Override
            public void onDataMessageSendFailed(int errorCode) {
                Log.e(TAG, "VideoCastConsumerImpl: onDataMessageSendFailed: " + errorCode);
            }

            @Override
            public void onDataMessageReceived(String message) {
                Log.i(TAG, "VideoCastConsumerImpl: onDataMessageReceived: " + message);
            }

            @Override
            public void onTextTrackStyleChanged(TextTrackStyle style) {
                Log.d(TAG, "VideoCastConsumerImpl: onTextTrackStyleChanged: " + style);
            }

            @Override
            public void onTextTrackEnabledChanged(boolean isEnabled) {
                Log.d(TAG, "VideoCastConsumerImpl: onTextTrackEnabledChanged: " + isEnabled);
            }

            @Override
            public void onTextTrackLocaleChanged(Locale locale) {
                Log.d(TAG, "VideoCastConsumerImpl: onTextTrackLocaleChanged: " + locale);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Log.i(TAG, "VideoCastConsumerImpl: onConnectionSuspended() was called with cause: " + cause);
            }

            @Override
            public void onConnectivityRecovered() {
                Log.i(TAG, "VideoCastConsumerImpl: onConnectivityRecovered");
            }

            @Override
            public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
                Log.i(TAG, "VideoCastConsumerImpl: onCastDeviceDetected");
            }

            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {
                Log.d(TAG, "VideoCastConsumerImpl: onRemoteMediaPlayerMetadataUpdated!");
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Log.i(TAG, "VideoCastConsumerImpl: onApplicationDisconnected: " + errorCode);
                if (mUseNative)
                    connectionClosed();
            }

            @Override
            public void onCastAvailabilityChanged(boolean castPresent) {
                Log.i(TAG, "VideoCastConsumerImpl: onCastAvailabilityChanged: present: " + castPresent);
                // INVISIBLE rather than GONE when no device is present, so after the first
                // availability event the button keeps its layout space.
                if (mMediaRouteButton != null)
                    mMediaRouteButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onRemoteMediaPlayerStatusUpdated() {
                Log.i(TAG, "VideoCastConsumerImpl: onRemoteMediaPlayerStatusUpdated");
                updatePlayerStatus();
            }

            @Override
            public void onFailed(int resourceId, int statusCode) {
                Log.e(TAG, "VideoCastConsumerImpl: onFailed: resourceID: " + resourceId + ", status code: " + statusCode);
                // The status code is compared against player-state constants, with -1 treated the
                // same way. Any other code is only logged.
                if (statusCode == MediaStatus.PLAYER_STATE_IDLE ||
                        statusCode == MediaStatus.PLAYER_STATE_PAUSED ||
                        statusCode == -1) {
                    // A failure while a load is still pending means the file never opened;
                    // otherwise an established playback was lost.
                    if (mIsFresh) {
                        mIsFresh = false;
                        if (mUseNative)
                            cantOpenFile();
                    } else {
                        if (mUseNative)
                            connectionClosed();
                    }
                }
            }
        };

        Log.d(TAG, "Chromecast is created");
    }

    @Override
    public INativeMRB getMediaRouteButton() {
        // The runnable is queued on the UI thread, so the button is returned possibly before
        // useNativeView and the mUseNative flag take effect.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMediaRouteButton.useNativeView();
                mUseNative = true;
            }
        });

        return mMediaRouteButton;
    }

    @Override
    public void showDialogThreadWrapper() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMediaRouteButton.showDialog();
            }
        });
    }

    @Override
    public int getPlaybackStatus() {
        // PLAYER_STATE_UNKNOWN is returned when no manager is available.
        return (mCastMgr != null ? mCastMgr.getPlaybackStatus() : MediaStatus.PLAYER_STATE_UNKNOWN);
    }

    @Override
    public void play() {
        Log.i(TAG, "play");
        // Every manager call in these wrappers catches Throwable and only logs it, so the native
        // caller gets no error signal.
        try {
            mCastMgr.play();
        } catch (Throwable ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

    @Override
    public void pause() {
        Log.i(TAG, "pause");
        try {
            mCastMgr.pause();
        } catch (Throwable ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

    @Override
    public void stop() {
        Log.i(TAG, "stop");
        try {
            mCastMgr.stop();
        } catch (Throwable ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

    @Override
    public long getMediaDuration() {
        // -1 is returned when the manager throws, for example with no connected session.
        long duration = -1;

        try {
            duration = mCastMgr.getMediaDuration();
        } catch (Throwable ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }

        return duration;
    }

    @Override
    public long getCurrentMediaPosition() {
        long position = -1;

        try {
            position = mCastMgr.getCurrentMediaPosition();
        } catch (Throwable ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }

        return position;
    }

    @Override
    public void setMediaPosition(int pos) {
        Log.i(TAG, "setMediaPosition: " + pos);

        try {
            mCastMgr.seek(pos);
        } catch (Throwable ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

    @Override
    public void setVolume(double vol) {
        Log.i(TAG, "setVolume: " + vol);

        try {
            mCastMgr.setVolume(vol);
        } catch (Throwable ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

    @Override
    public double getVolume() {
        // -1 again signals that the volume could not be read.
        double volume = -1;

        try {
            volume = mCastMgr.getVolume();
        } catch (Throwable ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }

        return volume;
    }

    /**
     * Reads the current playback state and turns it into native events, using mIsFresh to tell the
     * outcome of a new load from later changes. It is called on every remote player status update.
     */
    private void updatePlayerStatus() {
        if (mCastMgr != null) {
            int mediaStatus = mCastMgr.getPlaybackStatus();
            Log.i(TAG, "updatePlayerStatus(), state: " + mediaStatus);
            if (mUseNative) {
                // The raw state is forwarded first, before any of the derived events below.
                stateHasChanged(mediaStatus);
            }

            switch (mediaStatus) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                case MediaStatus.PLAYER_STATE_PAUSED:
                    // Only the first PLAYING or PAUSED state after a load reports fileOpened;
                    // later ones just keep mIsFresh cleared.
                    if (mIsFresh) {
                        if (mUseNative)
                            fileOpened();
                    }
                    mIsFresh = false;
                    break;

                case MediaStatus.PLAYER_STATE_IDLE:
                    Log.e(TAG, "updatePlayerStatus(), PLAYER_STATE_IDLE, reason: " + mCastMgr.getIdleReason());
                    switch (mCastMgr.getIdleReason()) {
                        // FINISHED while still fresh means the media ended before it ever reached
                        // PLAYING or PAUSED, so it is reported as unopenable.
                        case MediaStatus.IDLE_REASON_FINISHED:
                            if (mUseNative) {
                                if (mIsFresh)
                                    cantOpenFile();
                                else
                                    playbackFinished();
                            }
                            mIsFresh = false;
                            break;

                        case MediaStatus.IDLE_REASON_INTERRUPTED:
                            if (mIsFresh) {
                                // -- reload file --
                                try {
                                    // Retries the same media from position 0 with autoplay.
                                    // mIsFresh stays true, so the retry's outcome is still treated
                                    // as the load result; mIsFresh is cleared only if the reload
                                    // call itself throws.
                                    mCastMgr.loadMedia(mSelectedMedia, true, 0);
                                } catch (Throwable ex) {
                                    Log.e(TAG, "Error: " + ex.getMessage());
                                    if (mUseNative)
                                        cantOpenFile();
                                    mIsFresh = false;
                                }
                                break;
                            }
                            // not fresh: handled as a closed connection below
                        case MediaStatus.IDLE_REASON_ERROR:
                            // ERROR, or INTERRUPTED on media that was already playing, ends in
                            // cantOpenFile for a pending load and connectionClosed otherwise.
                            if (mUseNative) {
                                if (mIsFresh)
                                    cantOpenFile();
                                else
                                    connectionClosed();
                            }
                            mIsFresh = false;
                            break;

                        // Other idle reasons leave mIsFresh unchanged, so the load stays pending.
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "dispatchKeyEvent: " + event);

        // Returns false when no manager exists, so the caller handles the key itself. The
        // increment is the 0.05 volume step from TvApplication.
        return (mCastMgr != null ? mCastMgr.onDispatchVolumeKeyEvent(event,
                TvApplication.VOLUME_INCREMENT) : false);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume() was called");
        // The manager is fetched again so its context points at this activity before the consumer
        // is registered.
        mCastMgr = TvApplication.getCastManager(m_activity);
        if (mCastMgr != null) {
            mCastMgr.addVideoCastConsumer(mCastConsumer);
            // Paired with decrementUiCounter in onPause. The two lifecycle methods must stay
            // balanced, and the consumer receives events only between them.
            mCastMgr.incrementUiCounter();
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause() was called");
        if (mCastMgr != null) {
            mCastMgr.decrementUiCounter();
            mCastMgr.removeVideoCastConsumer(mCastConsumer);
        }
        // A load still pending at pause is dropped, so later status updates after resume are not
        // reported as its outcome.
        mIsFresh = false;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy was called");
        if (mCastMgr != null) {
            // Releases the manager's reference to this activity; the manager itself lives on in
            // TvApplication.
            mCastMgr.clearContext(m_activity);
        }
    }

    @Override
    public void setContentData(String title, String subtitle, String studio,
                               String url, String image_url, String background_image_url, String contentType, boolean isLive) {
        Log.i(TAG, "setContentData: " + title + ", live: " + isLive);

        final MediaInfo mediaInfo = buildMediaInfo(title, subtitle, studio,
                url, image_url, background_image_url, contentType, isLive);

        // With nothing selected yet, the media already on the receiver, for example from a
        // reconnected session, is adopted so the comparison below can detect it.
        if (mSelectedMedia == null) {
            try {
                mSelectedMedia = mCastMgr.getRemoteMediaInformation();
            } catch (Throwable ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
            }
        }

        Uri newUri = Uri.parse(mediaInfo.getContentId());
        Uri selectedUri = null;
        if (mSelectedMedia != null)
            selectedUri = Uri.parse(mSelectedMedia.getContentId());

        // -- First, it is needed to understand if metadata is fresh one --
        if (mSelectedMedia == null || selectedUri == null || getPlaybackStatus() != MediaStatus.PLAYER_STATE_PLAYING ||
                newUri.getPath().compareTo(selectedUri.getPath()) != 0 ||
                newUri.getQueryParameter("sessionid") == null ||
                selectedUri.getQueryParameter("sessionid") == null ||
                newUri.getQueryParameter("sessionid").compareTo(selectedUri.getQueryParameter("sessionid")) != 0) {

            // A reload happens unless the receiver is PLAYING and both URIs share the same path
            // and the same non-null sessionid query value. Host and other parameters are ignored.
            // For example, /live/ch1?sessionid=abc against /live/ch1?sessionid=abc while playing
            // skips loading, but sessionid=abd, or a missing sessionid on either side, loads
            // again.
            mSelectedMedia = mediaInfo;
            mIsFresh = true;
            // -- metadatas differ: load the new media --
            try {
                // Autoplay from position 0. If the call throws, the load is abandoned at once
                // rather than left pending.
                mCastMgr.loadMedia(mSelectedMedia, true, 0);
            } catch (Throwable ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
                mIsFresh = false;
                if (mUseNative)
                    cantOpenFile();
            }
        } else {    // the same media is already playing
            // Nothing is reloaded here, and fileOpened is reported without waiting for a status
            // update.
            Log.d(TAG, "setContentData: metadatas are equal");
            if (mUseNative)
                fileOpened();
        }
    }

    private static MediaInfo buildMediaInfo(String title, String subTitle,
                                            String studio, String url, String imgUrl,
                                            String bigImageUrl, String contentType, boolean isLive) {
        // The metadata type is always MEDIA_TYPE_MOVIE, even for live streams.
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.putString(MediaMetadata.KEY_STUDIO, studio);

        // Images are added in order: the small image first, then the background image.
        movieMetadata.addImage(new WebImage(Uri.parse(imgUrl)));
        movieMetadata.addImage(new WebImage(Uri.parse(bigImageUrl)));

        // The url becomes the content id that setContentData later parses and compares. isLive
        // selects a live or buffered stream type.
        return new MediaInfo.Builder(url)
                .setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType).setMetadata(movieMetadata).build();
    }

    /**
     * These are implemented in native code and called only while mUseNative is true.
     */
    public native void setConnectedState();

    public native void playbackFinished();

    public native void connectionClosed();

    public native void cantOpenFile();

    public native void fileOpened();

    public native void stateHasChanged(int state);
}
