/*
 * Keeps one shared manager that turns the cast button's MediaRouter selections into connections to
 * ChromecastDevice objects. It stores the chosen route and session in default preferences for
 * reconnectSessionIfPossible, and passes each device event and refused command to the registered
 * consumers. Devices reach the router only while the UI counter is positive.
 */
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import cast.device.ChromecastDevice;

/**
 * Replacement of the Cast Companion Library's VideoCastManager (the library is not served), written
 * from this project's calls. One manager finds the cast devices while a screen shows (the UI counter
 * is above 0), connects to the one chosen with the cast button, launches the receiver app on it, and
 * sends it media and remote-control commands. Each change on the device reaches the consumers.
 */
public class VideoCastManager implements MediaRouter.Callback, ChromecastDevice.Listener {
    private static final String TAG = "VideoCastManager";
    private static final String PREFS_ROUTE = "cast-route-name", PREFS_SESSION = "cast-session-id";
    private static VideoCastManager sInstance;

    private final String mApplicationId;
    private final MediaRouter mRouter = new MediaRouter();
    private final Set<IVideoCastConsumer> mConsumers = new CopyOnWriteArraySet<>();
    private Context mContext;
    private boolean mStopOnDisconnect = true;
    private int mUiCounter;
    private ChromecastDevice mDevice;

    private VideoCastManager(Context context, String applicationId) {
        mContext = context;
        mApplicationId = applicationId;
        mRouter.addCallback(this);
        ChromecastDevice.setListener(this);
    }

    /**
     * In this stub, targetActivity and dataNamespace are ignored and a second call returns the
     * first manager unchanged, keeping its first context and application id; the library uses both
     * arguments for its own controller screen and data channel.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId,
                                                           Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null)
            sInstance = new VideoCastManager(context, applicationId);
        return sInstance;
    }

    /** The stand-in's Play services are always there. */
    public static boolean checkGooglePlayServices(Activity activity) {
        // In this stub the answer is a fixed true with no check; the library checks that Google
        // Play services are available and can show an error dialog when they are not.
        return true;
    }

    /** No optional feature (notifications, lock screen) is part of this replacement. */
    public void enableFeatures(int capabilities) {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void clearContext(Context context) {
        if (mContext == context)
            mContext = null;
    }

    public Context getContext() {
        return mContext;
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
        mStopOnDisconnect = stopOnDisconnect;
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        button.setMediaRouter(mRouter);
    }

    public void addVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.add(consumer);
    }

    public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // -- discovery, connection --

    public void incrementUiCounter() {
        if (mUiCounter++ == 0)
            for (ChromecastDevice device : ChromecastDevice.onNetwork())
                onDeviceChanged(device, ChromecastDevice.NETWORK);
    }

    public void decrementUiCounter() {
        if (--mUiCounter == 0)
            mRouter.getRoutes().clear();
    }

    /** Rejoins the session of the last device when that device is on the network and still runs it. */
    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
        String name = prefs(context).getString(PREFS_ROUTE, null);
        String session = prefs(context).getString(PREFS_SESSION, null);
        for (ChromecastDevice device : ChromecastDevice.onNetwork())
            if (mDevice == null && device.route.getName().equals(name) && device.getSessionId() != null
                    && device.getSessionId().equals(session))
                mRouter.selectRoute(device.route);
    }

    @Override
    public void onRouteSelected(MediaRouter.RouteInfo route) {
        if (route != null) {
            for (ChromecastDevice device : ChromecastDevice.onNetwork())
                if (device.route == route)
                    connect(device);
        } else if (mDevice != null) {
            Log.d(TAG, "disconnecting, stop the receiver app: " + mStopOnDisconnect);
            if (mStopOnDisconnect)
                mDevice.stopApplication();
            mDevice = null;
            prefs(mContext).edit().remove(PREFS_ROUTE).remove(PREFS_SESSION).apply();
            for (IVideoCastConsumer consumer : mConsumers)
                consumer.onDisconnected();
        }
    }

    private void connect(ChromecastDevice device) {
        mDevice = device;
        for (IVideoCastConsumer consumer : mConsumers)
            consumer.onConnected();
        boolean launched = !mApplicationId.equals(device.getApplicationId());
        String session = device.launch(mApplicationId);
        prefs(mContext).edit().putString(PREFS_ROUTE, device.route.getName()).putString(PREFS_SESSION, session).apply();
        for (IVideoCastConsumer consumer : mConsumers)
            consumer.onApplicationConnected(null, session, launched);
    }

    @Override
    public void onDeviceChanged(ChromecastDevice device, int what) {
        if (what == ChromecastDevice.NETWORK) {
            boolean present = ChromecastDevice.onNetwork().contains(device);
            if (!present && device == mDevice) {
                mDevice = null;
                mRouter.selectRoute(null);
                for (IVideoCastConsumer consumer : mConsumers)
                    consumer.onApplicationDisconnected(CommonStatusCodes.NETWORK_ERROR);
            }
            if (mUiCounter <= 0)
                return;
            mRouter.getRoutes().remove(device.route);
            if (present)
                mRouter.getRoutes().add(device.route);
            for (IVideoCastConsumer consumer : mConsumers) {
                if (present)
                    consumer.onCastDeviceDetected(device.route);
                consumer.onCastAvailabilityChanged(!mRouter.getRoutes().isEmpty());
            }
        } else if (device == mDevice) {
            for (IVideoCastConsumer consumer : mConsumers) {
                if (what == ChromecastDevice.STATUS)
                    consumer.onRemoteMediaPlayerStatusUpdated();
                else
                    consumer.onVolumeChanged(device.getVolume(), false);
            }
        }
    }

    // -- the receiver --

    private ChromecastDevice device() {
        // With no device connected, commands throw IllegalStateException in this stub, where the
        // library throws its own checked NoConnectionException.
        if (mDevice == null)
            throw new IllegalStateException("no cast device is connected");
        return mDevice;
    }

    /** A refused command reaches the consumers with its status code. */
    private void sent(int statusCode) {
        if (statusCode != 0)
            for (IVideoCastConsumer consumer : mConsumers)
                consumer.onFailed(0, statusCode);
    }

    public int getPlaybackStatus() {
        return mDevice == null ? MediaStatus.PLAYER_STATE_UNKNOWN : mDevice.getPlayerState();
    }

    public int getIdleReason() {
        return mDevice == null ? MediaStatus.IDLE_REASON_NONE : mDevice.getIdleReason();
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position) {
        // In this stub autoPlay is ignored; the library passes it on to the receiver with the load
        // request.
        sent(device().load(media, position));
    }

    public MediaInfo getRemoteMediaInformation() {
        return device().getMedia();
    }

    public void play() {
        sent(device().play());
    }

    public void pause() {
        sent(device().pause());
    }

    public void stop() {
        sent(device().stop());
    }

    public void seek(int position) {
        sent(device().seek(position));
    }

    public long getMediaDuration() {
        return device().getDuration();
    }

    public long getCurrentMediaPosition() {
        return device().getPosition();
    }

    public void setVolume(double volume) {
        sent(device().setVolume(Math.max(0, Math.min(1, volume))));
    }

    public double getVolume() {
        return device().getVolume();
    }

    /** Volume keys move the device's volume by the step while connected; other keys pass (false). */
    public boolean onDispatchVolumeKeyEvent(KeyEvent event, double volumeIncrement) {
        int key = event.getKeyCode();
        if (mDevice == null || (key != KeyEvent.KEYCODE_VOLUME_UP && key != KeyEvent.KEYCODE_VOLUME_DOWN))
            return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            setVolume(getVolume() + (key == KeyEvent.KEYCODE_VOLUME_UP ? volumeIncrement : -volumeIncrement));
        return true;
    }
}
