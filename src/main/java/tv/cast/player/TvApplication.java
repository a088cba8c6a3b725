/*
 * Resolves the Cast receiver application id at startup and keeps a single VideoCastManager for the
 * whole process. The id comes from a string resource named ChromecastApplicationId, or the default
 * media receiver when that is absent.
 */
package tv.cast.player;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.utils.Utils;

public class TvApplication extends Application {

    private static String TAG = "TvApplication";
    private static VideoCastManager mCastMgr = null;
    private static String APPLICATION_ID = null;

    // increment 5%
    public static final double VOLUME_INCREMENT = 0.05;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate()");

        // getIdentifier returns 0 when no such string resource exists.
        int appIdResourceId = getResources().getIdentifier("ChromecastApplicationId", "string", getPackageName());
        if (appIdResourceId != 0)
            APPLICATION_ID = getString(appIdResourceId);
        if (APPLICATION_ID == null)
            APPLICATION_ID = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;

        Log.i(TAG, "APP ID: " + APPLICATION_ID);

        // Stores the volume step as a float preference under "volume-increment".
        Utils.saveFloatToPreference(getApplicationContext(),
                "volume-increment", (float) VOLUME_INCREMENT);
    }

    public static VideoCastManager getCastManager(Context context) {
        Log.i(TAG, "getCastManager");
        // Created once, on first request, using the APPLICATION_ID resolved in onCreate.
        if (mCastMgr == null) {
            Log.d(TAG, "VideoCastManager.initialize");
            mCastMgr = VideoCastManager.initialize(context,
                    APPLICATION_ID, null, null);
            mCastMgr.enableFeatures(1);
        }
        // Runs on every call, so the manager's context is the most recent caller's, and
        // stop-on-disconnect is switched off each time.
        mCastMgr.setContext(context);
        mCastMgr.setStopOnDisconnect(false);

        return mCastMgr;
    }

}
