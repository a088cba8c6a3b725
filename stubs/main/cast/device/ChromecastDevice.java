package cast.device;

import android.os.SystemClock;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Chromecast device (the cast receiver); no device is here. It holds what a device
 * holds: the receiver app that runs and its session, the loaded media, player state and idle
 * reason, a position that runs while it plays, duration and volume. It tells its listener of each
 * change. The start and the tests drive the device's side: join and leave the network, start
 * playing, finish, fail, be interrupted, refuse the next command with a status code.
 */
public class ChromecastDevice {
    /** What changed: presence on the network, the media status, or the volume. */
    public static final int NETWORK = 0, STATUS = 1, VOLUME = 2;

    public interface Listener {
        void onDeviceChanged(ChromecastDevice device, int what);
    }

    private static final List<ChromecastDevice> sNetwork = new CopyOnWriteArrayList<>();
    private static Listener sListener;

    public final MediaRouter.RouteInfo route;
    private String mApplicationId, mSessionId;
    private int mSessions;
    private MediaInfo mMedia;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE, mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mPosition, mPlayingSince, mDuration;
    private double mVolume = 0.5;
    private int mRefusal;

    public ChromecastDevice(String name) {
        route = new MediaRouter.RouteInfo(name);
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    public static List<ChromecastDevice> onNetwork() {
        return sNetwork;
    }

    private void changed(int what) {
        if (sListener != null)
            sListener.onDeviceChanged(this, what);
    }

    private void setState(int playerState, int idleReason) {
        moveTo(getPosition());
        mPlayerState = playerState;
        mIdleReason = idleReason;
        changed(STATUS);
    }

    /** Moves the position; it runs on from here while the device plays. */
    private void moveTo(long position) {
        mPosition = position;
        mPlayingSince = SystemClock.uptimeMillis();
    }

    /** The status code of a refusal that was asked for, once, or 0. */
    private int refusal() {
        int code = mRefusal;
        mRefusal = 0;
        return code;
    }

    // -- the device's side --

    public void joinNetwork() {
        sNetwork.add(this);
        changed(NETWORK);
    }

    public void leaveNetwork() {
        sNetwork.remove(this);
        changed(NETWORK);
    }

    public void startPlaying(long durationMs) {
        mDuration = durationMs;
        setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void finish() {
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
    }

    public void fail() {
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
    }

    public void interrupt() {
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_INTERRUPTED);
    }

    public void refuseNextCommand(int statusCode) {
        mRefusal = statusCode;
    }

    // -- the receiver's commands; each returns 0, or the status code of a refusal --

    /** Launches the receiver app, or joins it when it runs already; returns the session id. */
    public String launch(String applicationId) {
        if (!applicationId.equals(mApplicationId)) {
            mApplicationId = applicationId;
            mSessionId = "session-" + ++mSessions;
            mMedia = null;
        }
        return mSessionId;
    }

    public void stopApplication() {
        mApplicationId = null;
        mSessionId = null;
        mMedia = null;
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
    }

    public int load(MediaInfo media, long position) {
        int code = refusal();
        if (code == 0) {
            mMedia = media;
            mDuration = 0;
            moveTo(position);
            setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        }
        return code;
    }

    public int play() {
        return command(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public int pause() {
        return command(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public int stop() {
        return command(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    private int command(int playerState, int idleReason) {
        int code = refusal();
        if (code == 0)
            setState(playerState, idleReason);
        return code;
    }

    public int seek(long position) {
        int code = refusal();
        if (code == 0) {
            moveTo(position);
            setState(mPlayerState, mIdleReason);
        }
        return code;
    }

    public int setVolume(double volume) {
        int code = refusal();
        if (code == 0) {
            mVolume = volume;
            changed(VOLUME);
        }
        return code;
    }

    // -- what the device holds --

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public MediaInfo getMedia() {
        return mMedia;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    public long getDuration() {
        return mDuration;
    }

    /** The position runs while the device plays, up to the duration. */
    public long getPosition() {
        if (mPlayerState != MediaStatus.PLAYER_STATE_PLAYING)
            return mPosition;
        long position = mPosition + SystemClock.uptimeMillis() - mPlayingSince;
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    public double getVolume() {
        return mVolume;
    }
}
