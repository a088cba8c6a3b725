/*
 * Drives Chromecast on a Robolectric TvCoreActivity against a ChromecastDevice that each test
 * moves on and off the network and steers through playing, finishing, failing and refusing, then
 * checks the calls ShadowChromecast records toward the core. The helpers build the order the tests
 * rely on: resume, take the cast button, let the device join, pick it in the chooser, then load
 * media. Each test starts from an empty call list, a fresh activity and Chromecast, and a device
 * not yet on the network.
 */
package tv.cast.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.cnative.tv.ShadowChromecast;
import com.cnative.tv.TvCoreActivity;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import cast.device.ChromecastDevice;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
    private static final String URL = "http://media.local/live/1.m3u8?sessionid=42";
    private final List<String> calls = ShadowChromecast.calls;
    private TvCoreActivity coreActivity;
    private Chromecast cast;
    private ChromecastDevice device;
    /**
     * Lets leave pair onPause with onResume only in tests that resumed.
     */
    private boolean resumed;

    @Before
    public void createOnCoreActivity() {
        // The shadow's list is static, so without clearing, calls from an earlier test would show
        // up in this test's assertions.
        calls.clear();
        coreActivity = Robolectric.buildActivity(TvCoreActivity.class).setup().get();
        cast = new Chromecast(coreActivity);
        device = new ChromecastDevice("Living room");
    }

    @After
    public void leave() {
        // The device list behind onNetwork is static, so the device must leave or the next test
        // would still find it.
        device.leaveNetwork();
        if (resumed)
            cast.onPause();
        cast.onDestroy();
    }

    /** As the core does: resume, take the cast button; then the device comes onto the network. */
    private NativeMRB start() {
        cast.onResume();
        resumed = true;
        NativeMRB button = (NativeMRB) cast.getMediaRouteButton();
        // The device joins only after the button exists, so these tests cover a device that
        // appears later.
        device.joinNetwork();
        return button;
    }

    private AlertDialog dialog() {
        cast.showDialogThreadWrapper();
        // Before a device is chosen this is the chooser of route names; once one is chosen the
        // tests use its positive button to disconnect.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void connect() {
        start();
        // With the single device on the network, item 0 is "Living room".
        shadowOf(dialog()).clickOnItem(0);
        // Drops setConnectedState and the state reports so later assertions see only what follows
        // the connection.
        calls.clear();
    }

    private void castVideo(String url) {
        // With the last flag true, the loaded media is expected to be a live stream.
        cast.setContentData("News", "Evening", "Studio 1", url, "http://media.local/s.png",
                "http://media.local/b.png", "application/x-mpegurl", true);
    }

    /** The calls back to the core, but for the state changes. */
    private List<String> outcomes() {
        // Keeps only outcomes such as fileOpened, so sequences do not depend on how many state
        // changes were reported.
        return calls.stream().filter(call -> !call.startsWith("stateHasChanged")).collect(Collectors.toList());
    }

    @Test
    public void appStartSavesVolumeStepAndLaunchesDefaultReceiver() {
        // The 0.05 step is expected in the default preferences straight after setup; a delta of 0
        // demands the exact value.
        assertEquals(0.05f, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getFloat("volume-increment", 0), 0);
        connect();
        // The default media receiver's application id.
        assertEquals("CC1AD845", device.getApplicationId());
    }

    @Test
    public void castManagerIsSharedReboundAndKeepsReceiverOnDisconnect() {
        VideoCastManager manager = TvApplication.getCastManager(coreActivity);
        TvCoreActivity other = Robolectric.buildActivity(TvCoreActivity.class).get();
        assertSame(manager, TvApplication.getCastManager(other));
        // One manager serves every activity and follows the most recent one asked for.
        assertSame(other, manager.getContext());

        connect();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper by the disconnect before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connectionClosed"), calls);
        // Disconnecting reports connectionClosed but leaves the receiver app running on the
        // device.
        assertEquals("CC1AD845", device.getApplicationId());
    }

    @Test
    public void castButtonShowsWhileDeviceIsFoundAndTurnsNativeEventsOn() {
        cast.onResume();
        resumed = true;
        device.joinNetwork();
        shadowOf(dialog()).clickOnItem(0);
        // No button has been taken yet, and the connection is expected to send nothing to the
        // core.
        assertTrue(calls.isEmpty());

        NativeMRB button = (NativeMRB) cast.getMediaRouteButton();
        assertSame(coreActivity.findViewById(android.R.id.content), button.getParent());
        assertEquals(View.VISIBLE, button.getVisibility());
        device.leaveNetwork();
        // Losing the device hides the button without removing its space.
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(List.of("connectionClosed"), calls);

        Chromecast later = new Chromecast(coreActivity);
        // Made after the device left, a new Chromecast's button is GONE rather than INVISIBLE.
        assertEquals(View.GONE, ((View) later.getMediaRouteButton()).getVisibility());
    }

    @Test
    public void chooserConnectsAndLaunchesReceiverDisconnectCloses() {
        start();
        AlertDialog chooser = dialog();
        assertArrayEquals(new CharSequence[] {"Living room"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(0);
        // The chooser's pick reports setConnectedState, and the session id shows the receiver was
        // launched.
        assertEquals(List.of("setConnectedState"), calls);
        assertNotNull(device.getSessionId());

        device.leaveNetwork();
        assertEquals(List.of("setConnectedState", "connectionClosed"), calls);
    }

    @Test
    public void castVideoLoadsMediaAndReportsFirstPlay() {
        connect();
        castVideo(URL);
        MediaInfo media = device.getMedia();
        assertEquals(URL, media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals("application/x-mpegurl", media.getContentType());
        MediaMetadata metadata = media.getMetadata();
        assertEquals("News", metadata.getString(MediaMetadata.KEY_TITLE));
        assertEquals("Evening", metadata.getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("Studio 1", metadata.getString(MediaMetadata.KEY_STUDIO));
        assertEquals("http://media.local/s.png", metadata.getImages().get(0).getUrl().toString());
        assertEquals("http://media.local/b.png", metadata.getImages().get(1).getUrl().toString());

        device.startPlaying(60000);
        cast.pause();
        // The numbers are MediaStatus player states: 4 buffering after the load, 2 playing, 3
        // paused; fileOpened comes once, on the first play.
        assertEquals(List.of("stateHasChanged(4)", "stateHasChanged(2)", "fileOpened", "stateHasChanged(3)"), calls);
    }

    @Test
    public void sameMediaIsNotReloaded() {
        connect();
        castVideo(URL);
        device.startPlaying(60000);
        calls.clear();
        castVideo(URL);
        // Casting the URL already playing reports fileOpened again without a new load.
        assertEquals(List.of("fileOpened"), calls);

        Chromecast restarted = new Chromecast(coreActivity);
        restarted.getMediaRouteButton();
        // A Chromecast made afresh, once its button is taken, finds the media already on the
        // device and reports fileOpened instead of loading.
        restarted.setContentData("News", "", "", URL, "", "", "", false);
        assertEquals(List.of("fileOpened", "fileOpened"), calls);

        // Changing sessionid from 42 to 43 makes a different URL, so the media is loaded again and
        // the device returns to buffering.
        castVideo(URL.replace("42", "43"));
        assertEquals(MediaStatus.PLAYER_STATE_BUFFERING, device.getPlayerState());
    }

    @Test
    public void loadOutcomesReachTheCore() {
        connect();
        castVideo(URL);
        // Finishing before ever playing counts as cantOpenFile; finishing after playing is
        // playbackFinished, failing after playing is connectionClosed.
        device.finish();
        castVideo(URL);
        device.startPlaying(1000);
        device.finish();
        castVideo(URL);
        device.fail();
        castVideo(URL);
        device.startPlaying(1000);
        device.fail();
        castVideo(URL);
        SystemClock.sleep(500);
        // An interruption is expected to reload from position 0 and report nothing, so the next
        // play gives fileOpened.
        device.interrupt();
        assertEquals(MediaStatus.PLAYER_STATE_BUFFERING, device.getPlayerState());
        assertEquals(0, device.getPosition());
        device.startPlaying(1000);
        // A pause refused with 2100 reports connectionClosed, one refused with the value of
        // PLAYER_STATE_PAUSED reports nothing, and the stop after it reports nothing.
        device.refuseNextCommand(2100);
        cast.pause();
        device.refuseNextCommand(MediaStatus.PLAYER_STATE_PAUSED);
        cast.pause();
        cast.stop();
        // A refused load reports cantOpenFile.
        device.refuseNextCommand(-1);
        castVideo(URL);
        assertEquals(List.of("cantOpenFile", "fileOpened", "playbackFinished", "cantOpenFile", "fileOpened",
                "connectionClosed", "fileOpened", "connectionClosed", "cantOpenFile"), outcomes());
    }

    @Test
    public void remoteControlAndNoThrowWhenNotConnected() {
        cast.play();
        cast.pause();
        cast.stop();
        cast.setMediaPosition(1000);
        // Unconnected, every command is expected not to throw, and the getters answer 0, -1 and
        // -1.
        assertEquals(0, cast.getPlaybackStatus());
        assertEquals(-1, cast.getMediaDuration());
        assertEquals(-1, cast.getCurrentMediaPosition());

        connect();
        castVideo(URL);
        device.startPlaying(60000);
        // Robolectric's SystemClock.sleep advances its clock, so the device's running position
        // reads exactly 2000.
        SystemClock.sleep(2000);
        assertEquals(2000, cast.getCurrentMediaPosition());
        assertEquals(60000, cast.getMediaDuration());
        cast.pause();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, cast.getPlaybackStatus());
        cast.setMediaPosition(30000);
        // Seeking while paused holds the position, since getPosition only runs while playing.
        assertEquals(30000, cast.getCurrentMediaPosition());
        cast.play();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cast.getPlaybackStatus());
        cast.stop();
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, cast.getPlaybackStatus());
    }

    @Test
    public void volumeAndVolumeKeys() {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(-1, cast.getVolume(), 0);
        // Unconnected, the volume reads -1 and volume keys are left to the activity.
        assertFalse(cast.dispatchKeyEvent(up));

        connect();
        cast.setVolume(0.3);
        assertEquals(0.3, cast.getVolume(), 0.0001);
        assertTrue(cast.dispatchKeyEvent(up));
        // One volume-up adds the saved 0.05 step: 0.3 becomes 0.35; volume-down returns to 0.3.
        assertEquals(0.35, cast.getVolume(), 0.0001);
        assertTrue(cast.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(0.3, cast.getVolume(), 0.0001);
        assertFalse(cast.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void pauseUnregistersAndDropsFreshLoadDestroyReleasesContext() {
        VideoCastManager manager = TvApplication.getCastManager(coreActivity);
        connect();
        castVideo(URL);
        cast.onPause();
        // Starting to play while paused is not reported; only the finish after onResume reaches
        // the core.
        device.startPlaying(1000);
        cast.onResume();
        device.finish();
        assertEquals(List.of("playbackFinished"), outcomes());
        cast.onDestroy();
        // Destroying detaches the activity from the shared manager.
        assertNull(manager.getContext());
    }
}
