/*
 * Drives a PlayerView the way a user would and prints each step. Creation params come from view.*
 * system properties with defaults, and messages bound for Dart are printed instead of answered.
 * After the view gets a 640x360 surface and four seconds of main-looper time, it saves a
 * screenshot. It then toggles mute, pause and fullscreen (with a second screenshot) and double
 * taps, and ends with a seek before disposing the view.
 */
package com.cynolio.wuxia_key_vehicle_management;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.talvanor.player.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.platform.PlatformView;

/**
 * Flutter's part and no more: starts the app's MainActivity, creates a PlayerView through the
 * registered factory with creation params from -D properties, gives it a surface, works each
 * control, and writes PNGs of the screen. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerViewExample {

    @Test
    public void show() throws Exception {
        // Sends android.util.Log output to the console, so the player's logs appear between the
        // example lines.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The engine that MainActivity cached under this id; the handler set next only prints what
        // the view sends toward Dart.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("flutter_engine_id");
        engine.getDartExecutor().setDartSide((channel, method, arguments) ->
                print("Dart side got on " + channel + ": " + method + " " + arguments));

        // Each key can be overridden with -Dview.<key>. The booleans read anything other than
        // "true" (in any case) as false.
        Map<String, Object> params = new HashMap<>();
        params.put("url", System.getProperty("view.url", "rtsp://127.0.0.1:8554/live"));
        params.put("isPlayBack", Boolean.parseBoolean(System.getProperty("view.isPlayBack", "true")));
        params.put("totalSeconds", Integer.getInteger("view.totalSeconds", 300));
        params.put("currentSeconds", Integer.getInteger("view.currentSeconds", 90));
        params.put("videoIndex", Integer.getInteger("view.videoIndex", 0));
        params.put("isMute", Boolean.parseBoolean(System.getProperty("view.isMute", "true")));
        // Built through the registered factory as the engine would build it, with view id 1.
        PlatformView platformView = engine.getPlatformViewsController().getRegistry()
                .getFactory(MainActivity.VIEW_TYPE).create(activity, 1, params);
        View view = platformView.getView();
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 360));
        TextureView textureView = view.findViewById(R.id.textureView);
        // The view's surface callback is called directly with a fresh texture sized 640x360.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);

        // The condition never holds, so this runs the main looper for the full four seconds.
        runMainLooper(4000);
        // PlayerViewTest expects the cover to turn invisible once playback shows, so true here
        // means no picture came in four seconds.
        print("cover shown: " + (view.findViewById(R.id.coverImageView).getVisibility() == View.VISIBLE));
        screenshot(activity, System.getProperty("view.png", "target/player-view.png"));

        // The default param starts muted, so this click turns sound on. The play click pauses, and
        // the next one, a second later, resumes.
        view.findViewById(R.id.muteButton).performClick();
        view.findViewById(R.id.playButton).performClick();
        runMainLooper(1000);
        view.findViewById(R.id.playButton).performClick();
        // Fullscreen moves the view into the window root; the second click puts it back in
        // content.
        view.findViewById(R.id.fullscreenButton).performClick();
        runMainLooper(500);
        screenshot(activity, System.getProperty("view.fullscreenPng", "target/player-view-fullscreen.png"));
        view.findViewById(R.id.fullscreenButton).performClick();
        // Two quick taps on the texture act as a double tap and move a playback view into the
        // root; the pair after the print moves it back.
        textureView.performClick();
        textureView.performClick();
        print("in root after double tap: " + (view.getParent() != content));
        textureView.performClick();
        textureView.performClick();
        runMainLooper(500);

        // Ending a drag at 120 sends a reloadPlaybackVideo request toward Dart, which the printing
        // Dart side shows.
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setProgress(120);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        runMainLooper(1000);
        platformView.dispose();
    }

    private static void screenshot(MainActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Draws the whole decor view, including the view when fullscreen puts it in the root.
        // Native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        // Creates missing parent directories, such as target/.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screen written: " + file + " (" + file.length() + " bytes)");
    }

    private static void runMainLooper(long ms) throws InterruptedException {
        // A condition that is never true makes this a plain timed run of the main looper.
        TestSupport.runMainLooperUntil(() -> false, ms);
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
