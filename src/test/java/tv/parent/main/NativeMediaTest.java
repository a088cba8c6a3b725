/*
 * Launches NativeMedia under Robolectric and plays the native core by calling the
 * IEngineCallBackObserver that ShadowNativeMedia captured when the activity registered. Decoders
 * for video/avc and video/hevc are added to Robolectric's MediaCodec; they copy each input to
 * output, log its mime type with its last byte, and remember the surface they were configured on,
 * while video/none fails at configuration. Tests check how the activity sizes its SurfaceView,
 * builds and rebuilds decoders from media types, feeds samples, and refuses samples after close,
 * error or destroy; one test exercises MediaCodecWrapper's queues directly.
 */
package tv.parent.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cnative.tv.ShadowNativeMedia;
import com.cnative.tv.TvCoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
    private final List<String> decoded = new ArrayList<>();
    private Surface decoderSurface;
    private ActivityController<NativeMedia> controller;
    private NativeMedia activity;
    private IEngineCallBackObserver core;

    /** A decoder of Robolectric's MediaCodec that records the surface it gets and each frame; none for video/none. */
    private void addDecoder(String mime) {
        // 1024 and 1024 are the buffer sizes Robolectric gives this codec's input and output.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // The last byte is the tag frame() puts there, so decoded shows which
                        // decoder got which frame and in what order.
                        decoded.add(mime + ":" + in.get(in.limit() - 1));
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        if (mime.equals("video/none"))
                            throw new IllegalStateException("no decoder");
                        decoderSurface = surface;
                    }
                }));
    }

    private static ByteBuffer frame(int b) {
        // Four bytes, the last one set by the caller to tell frames apart.
        return ByteBuffer.wrap(new byte[] {0, 0, 1, (byte) b});
    }

    private SurfaceView surfaceView() {
        FrameLayout frame = activity.findViewById(android.R.id.content);
        // Follows the activity's layout: the content frame's first child is a FrameLayout whose
        // first child is the SurfaceView.
        return (SurfaceView) ((FrameLayout) frame.getChildAt(0)).getChildAt(0);
    }

    private boolean openStream() {
        return core.onSetMediaType("video/avc", 640, 360, frame(0x67), frame(0x68));
    }

    @Before
    public void launch() {
        addDecoder("video/avc");
        addDecoder("video/hevc");
        addDecoder("video/none");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NativeMedia must be the activity the launch intent starts.
        assertEquals(NativeMedia.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(NativeMedia.class, launch).setup();
        activity = controller.get();
        core = ShadowNativeMedia.observer;
    }

    @Test
    public void launchShowsSurfaceRegistersWithCoreAndStartsCoreScreen() {
        // The activity registers itself as the core's observer.
        assertSame(activity, core);
        assertNotNull(surfaceView().getHolder().getSurface());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TvCoreActivity.class.getName(), started.intent.getComponent().getClassName());
        // The core screen is started for a result with request code 1.
        assertEquals(1, started.requestCode);

        // Cleared first, so a null afterwards shows the recreated activity never registered.
        ShadowNativeMedia.observer = null;
        // Created with a saved state, the activity is expected to finish without registering or
        // starting the core screen again.
        NativeMedia recreated = Robolectric.buildActivity(NativeMedia.class).create(new Bundle()).get();
        assertTrue(recreated.isFinishing());
        assertNull(ShadowNativeMedia.observer);
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());
    }

    @Test
    public void brightnessIsAPercentage() {
        core.onSetBrightness(75);
        // The value is a percentage: 75 becomes 0.75.
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void surfaceSizeIsCentredRotatedKeepsRatioZeroIsIgnored() {
        core.onSetSurfaceSize(1280, 720, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
        assertEquals(1280, params.width);
        assertEquals(720, params.height);
        assertEquals(Gravity.CENTER, params.gravity);

        core.onSetSurfaceSize(1280, 720, 90);
        params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
        assertEquals(720, params.width);
        // Turned by 90 degrees the width is 720 and the 1280:720 ratio is kept, so the height is
        // 720 × 720 / 1280 = 405.
        assertEquals(405, params.height);

        core.onSetSurfaceSize(0, 720, 0);
        core.onSetSurfaceSize(1280, 0, 0);
        // A zero width or height leaves the layout params object untouched.
        assertSame(params, surfaceView().getLayoutParams());
    }

    @Test
    public void mediaTypeBuildsDecoderOnSurfaceWithFormatListener() {
        assertTrue(openStream());
        // The decoder renders on the SurfaceView's own surface.
        assertSame(surfaceView().getHolder().getSurface(), decoderSurface);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        core.onSendSample(frame(1), 0, 0);
        // Writing a sample runs the wrapper's update, which finds the output format change and
        // calls the activity's listener, which logs it.
        assertTrue(ShadowLog.getLogsForTag("NativeMedia").stream()
                .anyMatch(log -> log.msg.startsWith("Debug: detected new format: MimeType is video/avc")));

        // A failed decoder build answers false, and the earlier decoder no longer takes samples.
        assertFalse(core.onSetMediaType("video/none", 640, 360, frame(0x67), frame(0x68)));
        assertFalse(core.onSendSample(frame(2), 0, 0));
    }

    @Test
    public void samplesAreDecodedAndPoppedFirstFrameIsKept() {
        // Without a media type there is no decoder to take samples.
        assertFalse(core.onSendSample(frame(1), 0, 0));
        assertTrue(openStream());

        ByteBuffer first = frame(1);
        ByteBuffer second = frame(2);
        assertTrue(core.onSendSample(first, 1000, 0));
        assertTrue(core.onSendSample(second, 2000, 0));
        assertEquals(List.of("video/avc:1", "video/avc:2"), decoded);
        // The first frame's position is expected back at 0, while the second is read to its end by
        // writeSample's put.
        assertEquals(0, first.position());
        assertEquals(0, second.remaining());
        // Decoded frames are expected to be popped, not left in the output queue.
        assertEquals(0, core.onGetOutputQueueSize());
    }

    @Test
    public void newMediaTypeRebuildsDecoderAndReplaysFrame() {
        assertTrue(openStream());
        assertTrue(core.onSendSample(frame(1), 1000, 0));
        core.onSetNewMediaType("video/hevc", 1280, 720, frame(0x40), frame(0x44));
        assertTrue(core.onSendSample(frame(2), 2000, 0));
        assertTrue(core.onSendSample(frame(3), 3000, 0));
        // Frame 1 reaches only the avc decoder; frames after the new type reach the hevc one.
        assertEquals(List.of("video/avc:1", "video/hevc:2", "video/hevc:3"), decoded);
    }

    @Test
    public void queueSizesAndOutputTime() {
        assertEquals(0, core.onGetInputQueueSize());
        // With no decoder the input queue reads 0 and the output time -1.
        assertEquals(-1, core.onGetOutputTime());
        assertTrue(openStream());
        assertTrue(core.onSendSample(frame(1), 1000, 0));
        // After one sample, 10 free input buffers are expected, and no output is left to give a
        // time.
        assertEquals(10, core.onGetInputQueueSize());
        assertEquals(0, core.onGetOutputQueueSize());
        assertEquals(-1, core.onGetOutputTime());
    }

    @Test
    public void decoderKeepsDecodedFramesUntilPopped() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        MediaCodecWrapper decoder = MediaCodecWrapper.fromVideoFormat(format, surfaceView().getHolder().getSurface());
        assertTrue(decoder.writeSample(frame(1), null, 1000, 0));
        assertTrue(decoder.writeSample(frame(2), null, 2000, 0));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        assertTrue(decoder.peekSample(info));
        assertEquals(1000, info.presentationTimeUs);
        // Each call runs update first, so both decoded frames are queued by now while peek left
        // the first in place.
        assertEquals(2, decoder.getOutputQueueSize());
        assertTrue(decoder.popSample(true));
        assertTrue(decoder.peekSample(info));
        assertEquals(2000, info.presentationTimeUs);
        assertTrue(decoder.popSample(false));
        // Once both are popped, pop and peek answer false.
        assertFalse(decoder.popSample(true));
        assertFalse(decoder.peekSample(info));
        decoder.stopAndRelease();
    }

    @Test
    public void closeReleasesDecoderAndMakesFreshSurface() {
        assertTrue(openStream());
        SurfaceView before = surfaceView();
        core.onCloseMediaCodec();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        assertFalse(core.onSendSample(frame(1), 0, 0));
        // Closing replaces the SurfaceView with a new one, on which a stream opens again.
        assertNotSame(before, surfaceView());
        assertTrue(openStream());
    }

    @Test
    public void errorStateRefusesTypesAndSamples() {
        assertTrue(openStream());
        core.error();
        assertFalse(core.onSendSample(frame(1), 0, 0));
        assertFalse(openStream());
        // After error no frame reached any decoder.
        assertTrue(decoded.isEmpty());
    }

    @Test
    public void destroyUnregistersAndReleasesDecoder() {
        assertTrue(openStream());
        controller.pause().stop().destroy();
        assertNull(ShadowNativeMedia.observer);
        // After destroy the observer is unregistered, and calls through the reference still held
        // are refused.
        assertFalse(core.onSendSample(frame(1), 0, 0));
    }
}
