/*
 * Launches the app's launcher activity under Robolectric, then feeds an H.264 stream to the video
 * observer that ShadowNativeMedia captured. Next it opens the core screen that the launcher starts
 * and casts from a Chromecast to a ChromecastDevice put on the network, printing each result and
 * the calls recorded back to the core.
 */
package com.cnative.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;

import cast.device.ChromecastDevice;
import tv.cast.player.Chromecast;
import tv.parent.main.IEngineCallBackObserver;
import tv.parent.main.NativeMedia;

/**
 * The start: Android launches the app from its manifest under Robolectric, and this plays the native
 * core's part (it is not here): video to the decoder, then a cast to the stand-in Chromecast device.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static void print(String what, Object result) {
        System.out.println(">>> " + what + " -> " + result);
    }

    private static ByteBuffer nal(int... bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 4).put(new byte[] {0, 0, 0, 1});
        for (int b : bytes)
            buffer.put((byte) b);
        return (ByteBuffer) buffer.flip();
    }

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print("application", app.getClass().getName());
        print("launch", launch);
        NativeMedia launcher = Robolectric.buildActivity(NativeMedia.class, launch).setup().get();

        // -- the core's video --
        IEngineCallBackObserver video = ShadowNativeMedia.observer;
        print("onSetMediaType(video/avc, 1280x720, sps, pps)",
                video.onSetMediaType("video/avc", 1280, 720, nal(0x67, 0x42, 0x00, 0x1f), nal(0x68, 0xce, 0x3c, 0x80)));
        for (int i = 0; i < 3; i++)
            print("onSendSample(frame " + i + ", " + i * 40000 + " us)", video.onSendSample(nal(0x65, i), i * 40000, 0));
        print("onGetOutputTime", video.onGetOutputTime());
        print("onGetInputQueueSize", video.onGetInputQueueSize());
        print("onGetOutputQueueSize", video.onGetOutputQueueSize());
        video.onSetBrightness(75);
        print("onSetBrightness(75): screenBrightness", launcher.getWindow().getAttributes().screenBrightness);
        video.onSetSurfaceSize(1280, 720, 90);
        ViewGroup.LayoutParams surface = ((ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0).getLayoutParams();
        print("onSetSurfaceSize(1280, 720, rotated): surface", surface.width + "x" + surface.height);

        // -- the core's screen casts --
        Intent coreIntent = shadowOf(launcher).getNextStartedActivity();
        print("core screen", coreIntent);
        TvCoreActivity core = Robolectric.buildActivity(TvCoreActivity.class, coreIntent).setup().get();
        Chromecast cast = new Chromecast(core);
        cast.onResume();
        print("getMediaRouteButton", cast.getMediaRouteButton());
        ChromecastDevice device = new ChromecastDevice("Living room TV");
        device.joinNetwork();
        cast.showDialogThreadWrapper();
        print("chooser", String.join(", ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        print("receiver app on device", device.getApplicationId());
        cast.setContentData("Evening news", "Channel 1", "Studio", "http://media.local/live/1.m3u8?sessionid=7",
                "http://media.local/1.png", "http://media.local/1-big.png", "application/x-mpegurl", true);
        print("media on device", device.getMedia().getContentId());
        device.startPlaying(120000);
        SystemClock.sleep(3000);
        print("getCurrentMediaPosition", cast.getCurrentMediaPosition());
        print("getMediaDuration", cast.getMediaDuration());
        cast.pause();
        print("getPlaybackStatus after pause", cast.getPlaybackStatus());
        print("volume-up key", cast.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        print("getVolume", cast.getVolume());
        device.finish();
        print("calls back to the core", ShadowChromecast.calls);
        cast.onPause();
        cast.onDestroy();
    }
}
