/*
 * Tests PlayerView as the Flutter host builds it. Each test starts MainActivity, takes the cached
 * engine, records every message sent toward Dart, and makes views through the registered factory.
 * One TestSupport.Camera per class supplies a reachable stream for tests that need real playback.
 * The other tests point at an address with no stream, so only the controls and timeline are
 * exercised. Covered are: the cover clearing on play, progress, mute and pause, the timeline from
 * creation params, live views hiding controls, fullscreen by button and by double tap, and the
 * seek-bar reload request with its need for a cached engine.
 */
package com.cynolio.wuxia_key_vehicle_management;

import static com.talvanor.player.TestSupport.runMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talvanor.player.PlayerOptions;
import com.talvanor.player.TestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.platform.PlatformViewFactory;

/** PlayerView as the Flutter host makes it, through MainActivity and its registered factory. */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {

    /**
     * An address no stream is expected at, for tests that check only controls and layout.
     */
    private static final String NO_CAMERA = "rtsp://127.0.0.1:1/none";
    private static TestSupport.Camera camera;
    /**
     * Static so every view made in this class gets a new id even though each test gets a new
     * instance; playerOptions reads the newest one.
     */
    private static int nextViewId;

    /**
     * Each entry is channel, method and arguments joined by spaces, the form the seek-bar test
     * compares against.
     */
    private final List<String> dartCalls = Collections.synchronizedList(new ArrayList<>());
    private MainActivity activity;
    private FlutterEngine engine;
    private FrameLayout content;

    @BeforeClass
    public static void startCamera() throws Exception {
        // One camera serves every test in the class and is closed after the last one.
        camera = new TestSupport.Camera();
    }

    @AfterClass
    public static void stopCamera() throws Exception {
        camera.close();
    }

    @Before
    public void startApp() {
        // setup runs the activity through its start-up, which configures the engine, caches it and
        // registers the factory.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = FlutterEngineCache.getInstance().get("flutter_engine_id");
        engine.getDartExecutor().setDartSide((channel, method, arguments) -> dartCalls.add(channel + " " + method + " " + arguments));
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * currentSeconds is fixed at 90 and videoIndex at 2, and totalSeconds may be null, as for live
     * views. isMute is left out, and the seek-bar test shows it defaulting to true.
     */
    private static Map<String, Object> params(String url, boolean playback, Integer totalSeconds) {
        Map<String, Object> params = new HashMap<>();
        params.put("url", url);
        params.put("isPlayBack", playback);
        params.put("totalSeconds", totalSeconds);
        params.put("currentSeconds", 90);
        params.put("videoIndex", 2);
        return params;
    }

    private View create(Map<String, Object> params) {
        PlatformViewFactory factory = engine.getPlatformViewsController().getRegistry().getFactory(MainActivity.VIEW_TYPE);
        // Fresh ids keep each view's entries separate in the per-id maps such as
        // HKPlayerBuildInstance's.
        View view = factory.create(activity, ++nextViewId, params).getView();
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 360));
        TextureView textureView = view.findViewById(R.id.textureView);
        // The surface callback is called directly with a 640x360 texture instead of waiting for
        // one.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        // Runs main-looper tasks that are already due, so work the view posted while being set up
        // finishes before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static int icon(View view, int id) {
        // Robolectric records which drawable resource made the image, so icons are compared by
        // resource id.
        return shadowOf(((ImageButton) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String label(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean logged(String message) {
        // Searches Robolectric's captured log for the debugLog tag.
        return ShadowLog.getLogsForTag("debugLog").stream().anyMatch(item -> item.msg.contains(message));
    }

    @Test
    public void mainActivityRegistersTheFactoryAndAViewPlaysTheCamera() throws Exception {
        assertNotNull(engine);
        // A live view on the test camera; its cover turns invisible once playback shows, which the
        // test waits up to 10 s for.
        View view = create(params(camera.url, false, null));
        assertTrue(runMainLooperUntil(() -> view.findViewById(R.id.coverImageView).getVisibility() == View.INVISIBLE, 10000));
        // video_stop is the play button's icon while playing.
        assertEquals(R.drawable.video_stop, icon(view, R.id.playButton));
    }

    @Test
    public void progressMuteAndPlayReachThePlayer() throws Exception {
        // currentLabel is mm:ss and starts at 01:30 from currentSeconds; the test waits until it
        // moves.
        View view = create(params(camera.url, true, 300));
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        assertTrue(runMainLooperUntil(() -> !label(view, R.id.currentLabel).equals("01:30"), 10000));
        // Takes the seconds after "01:" and adds a minute: "01:35" gives 35 + 60 = 95. This
        // assumes the label is still in minute 01, and the seek bar must show the same second.
        int shown = Integer.parseInt(label(view, R.id.currentLabel).substring(3)) + 60;
        assertTrue(shown > 90);
        assertEquals(shown, seekBar.getProgress());

        // Views start muted. Each click flips the icon and the sound flag in the builder stored
        // for this view.
        view.findViewById(R.id.muteButton).performClick();
        assertEquals(R.drawable.video_sound, icon(view, R.id.muteButton));
        assertTrue(playerOptions().isPlaySound());
        view.findViewById(R.id.muteButton).performClick();
        assertEquals(R.drawable.video_mute, icon(view, R.id.muteButton));
        assertTrue(!playerOptions().isPlaySound());

        // Pause and resume are confirmed by the player's debugLog messages and by the icon:
        // video_play while paused, video_stop while playing.
        view.findViewById(R.id.playButton).performClick();
        assertTrue(logged("onPauseSuccess"));
        assertEquals(R.drawable.video_play, icon(view, R.id.playButton));
        view.findViewById(R.id.playButton).performClick();
        assertTrue(logged("onResumeSuccess"));
        assertEquals(R.drawable.video_stop, icon(view, R.id.playButton));
    }

    /** The options of the view made last, as kept by HKPlayerBuildInstance. */
    @SuppressWarnings("unchecked")
    private static PlayerOptions playerOptions() throws Exception {
        // Reads the private map through reflection and builds options from the newest view's
        // builder.
        Field builders = HKPlayerBuildInstance.class.getDeclaredField("builders");
        builders.setAccessible(true);
        return ((Map<Integer, PlayerOptions.Builder>) builders.get(null)).get(nextViewId).build();
    }

    @Test
    public void creationParamsSetTheTimelineAndLiveViewsHideControls() {
        // A playback view shows 90 of 300 seconds as 01:30 of 05:00, with the seek bar counting
        // seconds.
        View playback = create(params(NO_CAMERA, true, 300));
        assertEquals("01:30", label(playback, R.id.currentLabel));
        assertEquals("05:00", label(playback, R.id.totalLabel));
        SeekBar seekBar = playback.findViewById(R.id.seekBar);
        assertEquals(300, seekBar.getMax());
        assertEquals(90, seekBar.getProgress());
        assertEquals(View.VISIBLE, playback.findViewById(R.id.playButton).getVisibility());

        // A live view hides the play and fullscreen buttons and the timeline, and its mute button
        // gets an end margin of 10.
        View live = create(params(NO_CAMERA, false, null));
        for (int id : new int[]{R.id.playButton, R.id.fullscreenButton, R.id.seekBar, R.id.currentLabel, R.id.totalLabel}) {
            assertEquals(View.INVISIBLE, live.findViewById(id).getVisibility());
        }
        assertEquals(10, ((ConstraintLayout.LayoutParams) live.findViewById(R.id.muteButton).getLayoutParams()).getMarginEnd());
    }

    @Test
    public void fullscreenMovesTheViewIntoTheRootAndBack() throws Exception {
        View view = create(params(NO_CAMERA, true, 300));
        // The window's root view, where fullscreen places the player.
        ViewGroup root = (ViewGroup) view.getRootView();
        view.findViewById(R.id.fullscreenButton).performClick();
        assertSame(root, view.getParent());
        // Fullscreen puts a black view just below the player in the root; going back to content
        // removes it.
        View background = root.getChildAt(root.indexOfChild(view) - 1);
        assertEquals(Color.BLACK, ((ColorDrawable) background.getBackground()).getColor());
        assertEquals(R.drawable.video_exist_fullscreen, icon(view, R.id.fullscreenButton));
        view.findViewById(R.id.fullscreenButton).performClick();
        assertSame(content, view.getParent());
        assertEquals(-1, root.indexOfChild(background));

        View textureView = view.findViewById(R.id.textureView);
        // Taps 600 ms apart are not a double tap.
        textureView.performClick();
        Thread.sleep(600);
        textureView.performClick();
        assertSame("a slow pair is no double tap", content, view.getParent());
        // This tap comes quickly after the previous one, so the two count as a double tap and go
        // fullscreen; the next quick pair comes back.
        textureView.performClick();
        assertSame(root, view.getParent());
        textureView.performClick();
        textureView.performClick();
        assertSame(content, view.getParent());

        View live = create(params(NO_CAMERA, false, null));
        View liveTexture = live.findViewById(R.id.textureView);
        // On a live view, a double tap shows the hidden play and fullscreen buttons, and another
        // double tap hides them again.
        liveTexture.performClick();
        liveTexture.performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.playButton).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.fullscreenButton).getVisibility());
        liveTexture.performClick();
        liveTexture.performClick();
        assertEquals(View.INVISIBLE, live.findViewById(R.id.playButton).getVisibility());
        assertEquals(View.INVISIBLE, live.findViewById(R.id.fullscreenButton).getVisibility());
    }

    @Test
    public void endOfSeekBarDragAsksDartToReloadAndNeedsAnEngine() {
        View view = create(params(NO_CAMERA, true, 300));
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        // Ending a drag at 120 sends one reloadPlaybackVideo with the view's index, mute state and
        // new position on the hkVideo channel.
        seekBar.setProgress(120);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(Collections.singletonList(
                "com.cynolio.keyvehicle.manage.hkVideo reloadPlaybackVideo {index=2, isMute=true, currentDuration=120}"), dartCalls);

        // Without a cached engine a view is still built, but ending a drag sends nothing, so the
        // list keeps its one earlier message.
        FlutterEngineCache.getInstance().remove("flutter_engine_id");
        View orphan = create(params(NO_CAMERA, true, 300));
        SeekBar orphanSeekBar = orphan.findViewById(R.id.seekBar);
        orphanSeekBar.setProgress(30);
        shadowOf(orphanSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(orphanSeekBar);
        assertEquals(1, dartCalls.size());
    }
}
