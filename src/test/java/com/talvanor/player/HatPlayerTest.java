package com.talvanor.player;

import static com.talvanor.player.TestSupport.runMainLooperUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.sun.net.httpserver.HttpServer;
import com.talvanor.player.interfaces.PlayerListener;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import standin.PrivateDeviceServer;

/** Each job of HatPlayer as an app runs it, against sources on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HatPlayerTest {

    /**
     * media(n) multiplies by this rate, so n seconds of bytes takes n seconds to play.
     */
    private static final int RATE = Player.BYTES_PER_SECOND;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Events events = new Events();
    private HatPlayer player;
    private HttpServer httpServer;

    /** Every callback, in order. */
    static final class Events extends PlayerListener {
        /**
         * This list is shared between the player's callbacks and the test's reads.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<>());

        @Override public void onPlaySuccess() { list.add("success"); }
        @Override public void onPauseSuccess() { list.add("pause"); }
        @Override public void onResumeSuccess() { list.add("resume"); }
        @Override public void onPlayEnd() { list.add("end"); }
        @Override public void onPlayFail(int code, String message) { list.add("fail " + code + " " + message); }
        /**
         * Only the played seconds are recorded; the type and total are dropped.
         */
        @Override public void onDisplay(int type, int played, int total) { list.add("display " + played); }

        boolean has(String event) {
            synchronized (list) {
                return list.contains(event);
            }
        }

        List<Integer> displays() {
            List<Integer> played = new ArrayList<>();
            // Streaming over a synchronized list needs its lock held by hand, or it could race
            // with a callback adding to it.
            synchronized (list) {
                // For example, "display 3" minus its 8-character prefix parses to 3.
                list.stream().filter(e -> e.startsWith("display ")).forEach(e -> played.add(Integer.parseInt(e.substring(8))));
            }
            return played;
        }
    }

    @Before
    public void setUp() {
        // init must come before new HatPlayer(); without it the constructor throws
        // IllegalArgumentException, as the init test shows.
        PlayerConfig.init(RuntimeEnvironment.getApplication());
        player = new HatPlayer();
    }

    @After
    public void tearDown() {
        player.stopPlay();
        player.release();
        if (httpServer != null) {
            httpServer.stop(0);
        }
    }

    private PlayerOptions.Builder options(int streamType, String url) {
        return new PlayerOptions.Builder().setStreamType(streamType).setUrl(url).setServerIp("127.0.0.1").setPlayerListener(events);
    }

    private static byte[] media(int seconds) {
        byte[] bytes = new byte[seconds * RATE];
        // Seeding with the length makes a clip of a given size the same bytes on every run.
        new Random(seconds).nextBytes(bytes);
        return bytes;
    }

    private File file(byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Serves content at /clip, its body 700 ms after its headers; closing the connection after it or not. */
    private String serveHttp(byte[] content, boolean close) throws Exception {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/clip", exchange -> {
            // With this header the connection closes after the body, which the early-close test
            // relies on.
            if (close) {
                exchange.getResponseHeaders().add("Connection", "close");
            }
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // Flushing the still-empty body sends the headers at once, so the client has its
                // response 700 ms before any body byte.
                body.flush();
                Thread.sleep(700);
                body.write(content);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        httpServer.start();
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/clip";
    }

    @Test
    public void httpPlaybackPlaysThroughTheCacheToItsEndAndTakesASnapshot() throws Exception {
        // A total time of 3 matches the 3 seconds of media served.
        player.startPlay(options(0, serveHttp(media(3), false)).setPlayback(true).setTotalTime(3).build());
        assertTrue(runMainLooperUntil(() -> events.has("success"), 5000));
        File snapshot = new File(folder.getRoot(), "snapshot.jpg");
        // Before any frame has been displayed, a snapshot fails.
        assertFalse("no frame yet", player.capturePhoto(snapshot.getPath()));

        assertTrue(runMainLooperUntil(() -> !events.displays().isEmpty(), 5000));
        assertTrue(player.capturePhoto(snapshot.getPath()));
        byte[] jpeg = Files.readAllBytes(snapshot.toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));

        assertTrue(runMainLooperUntil(() -> events.has("end"), 15000));
        List<Integer> displays = events.displays();
        // The played seconds never go backwards.
        for (int i = 1; i < displays.size(); i++) {
            assertTrue(displays.toString(), displays.get(i) >= displays.get(i - 1));
        }
        // The last display reaches the total time of 3.
        assertEquals(3, (int) displays.get(displays.size() - 1));
        assertTrue(displays.size() >= 3);
    }

    @Test
    public void httpSourceClosingBeforeTotalTimeFails() throws Exception {
        // Only 1 second of media is sent against a total time of 10, and the server then closes;
        // the player must report this as a failure, not an end.
        player.startPlay(options(0, serveHttp(media(1), true)).setPlayback(true).setTotalTime(10).build());
        assertTrue(runMainLooperUntil(() -> events.has("fail -1 npc stream closed"), 10000));
        assertFalse(events.has("end"));
    }

    @Test
    public void privateProtocolPlaysFromTheDeviceAndFailsOnAPathItLacks() throws Exception {
        File deviceFolder = folder.newFolder();
        Files.write(new File(deviceFolder, "clip.bin").toPath(), media(3));
        PrivateDeviceServer device = new PrivateDeviceServer(0, deviceFolder).start();
        try {
            player.startPlay(options(1, "none.bin").setServerPort(device.getPort()).setPlayback(true).setTotalTime(3).build());
            // The device has no none.bin, so play fails and success is never reported.
            assertTrue(runMainLooperUntil(() -> events.has("fail -1 play fail"), 5000));
            assertFalse(events.has("success"));

            player.startPlay(options(1, "clip.bin").setServerPort(device.getPort()).setPlayback(true)
                    .setTotalTime(3).setSeekTime(1).build());
            assertTrue(runMainLooperUntil(() -> events.has("end"), 10000));
            assertTrue(events.has("success"));
            // After a seek of 1 into the 3-second clip, the last played value shown is 2.
            assertEquals(Integer.valueOf(2), events.displays().get(events.displays().size() - 1));
        } finally {
            // The device server is closed even if an assertion fails.
            device.close();
        }
    }

    @Test
    public void rtspLivePlaysTheCameraAndFailsWhenItStops() throws Exception {
        try (TestSupport.Camera camera = new TestSupport.Camera()) {
            player.startPlay(options(2, camera.url).build());
            assertTrue(runMainLooperUntil(() -> events.has("success"), 10000));
            // The picture size is known only once stream data has reached the player.
            assertTrue("data reached the player", runMainLooperUntil(() -> player.getPictureSize().getWidth() > 0, 5000));
            // Stopping the camera mid-play must end in the stream-closed failure.
            camera.close();
            assertTrue(runMainLooperUntil(() -> events.has("fail -1 npc stream closed"), 10000));
        }
    }

    @Test
    public void localFilePlaysSeeksAndEnds() throws Exception {
        player.startPlay(options(3, file(media(4)).getPath()).build());
        // For a local file, success is reported within startPlay; no looper run is needed.
        assertTrue(events.has("success"));
        assertTrue(runMainLooperUntil(() -> player.getPlayedTime() >= 1, 3000));
        player.seek(3);
        // seek sets the played time at once.
        assertEquals(3, player.getPlayedTime());
        assertFalse(events.has("end"));
        player.seek(4);
        // Seeking to 4, the length of the clip, reports the end at once.
        assertTrue(events.has("end"));

        player.startPlay(options(3, new File(folder.getRoot(), "missing.mp4").getPath()).build());
        // The missing file fails within startPlay.
        assertTrue(events.list.toString(), events.has("fail -1 none player or start play fail..."));
    }

    @Test
    public void unknownStreamTypeFailsAndPlayerNeedsInitWithOrWithoutSharedStorage() {
        player.startPlay(options(7, "x").build());
        assertTrue(events.has("fail -1 none player by stream type: 7"));

        String cacheDirectory = PlayerConfig.CACHE_DIRECTORY;
        // The static flag is cleared to act as if init had never run. It is restored in finally so
        // that later tests still see an initialised config.
        PlayerConfig.inited = false;
        try {
            assertThrows(IllegalArgumentException.class, HatPlayer::new);
            // shared storage unmounted: no external cache directory
            Context app = RuntimeEnvironment.getApplication();
            PlayerConfig.init(new ContextWrapper(app) {
                // The wrapper returns itself as the application context, so init sees the null
                // external cache directory and falls back to "player" under the internal cache.
                @Override public Context getApplicationContext() { return this; }
                @Override public File getExternalCacheDir() { return null; }
            });
            assertEquals(new File(app.getCacheDir(), "player").getPath(), PlayerConfig.CACHE_DIRECTORY);
            new HatPlayer();
        } finally {
            PlayerConfig.inited = true;
            PlayerConfig.CACHE_DIRECTORY = cacheDirectory;
        }
    }

    @Test
    public void recordingWritesThePlayedBytes() throws Exception {
        byte[] source = media(4);
        player.startPlay(options(3, file(source).getPath()).build());
        String path = new File(folder.getRoot(), "record.mp4").getPath();
        // With no recording running, stop returns null.
        assertNull(player.stopRecordVideo());
        // An empty path is refused.
        assertFalse(player.startRecordVideo(""));
        assertTrue(player.startRecordVideo(path));
        // A second start while recording is refused.
        assertFalse(player.startRecordVideo(path));
        // Runs the looper for one second with no early stop, so some played bytes get recorded.
        runMainLooperUntil(() -> false, 1000);
        assertEquals(path, player.stopRecordVideo());
        // After one stop, a second stop returns null again.
        assertNull(player.stopRecordVideo());
        // a transfer that fails reports it
        assertFalse(TransferApi.transferFile(new File(folder.getRoot(), "none").getPath(), path + ".copy", 4));

        byte[] recorded = Files.readAllBytes(new File(path).toPath());
        // More than half a second's worth of bytes must be recorded.
        assertTrue(recorded.length > RATE / 2);
        // The first 32 recorded bytes locate where in the source the recording began.
        int offset = indexOf(source, Arrays.copyOf(recorded, 32));
        assertTrue("recorded bytes come from the source", offset >= 0);
        // The whole recording must be one unbroken slice of the source from that offset.
        assertArrayEquals(Arrays.copyOfRange(source, offset, offset + recorded.length), recorded);
        // Only the final file remains; no .tmp file is left beside it.
        assertFalse(new File(path + ".tmp").exists());
    }

    private static int indexOf(byte[] data, byte[] part) {
        // This is a plain search at each start offset. The bound keeps the compared slice inside
        // data, and -1 means no match.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void pauseHoldsThePlayedTimeAndResumeAndSoundSucceed() throws Exception {
        player.startPlay(options(3, file(media(6)).getPath()).build());
        assertTrue(runMainLooperUntil(() -> player.getPlayedTime() >= 1, 3000));
        player.pausePlay();
        assertTrue(events.has("pause"));
        // The played time is read after the pause, then checked again after 1.5 s of looper time.
        int paused = player.getPlayedTime();
        runMainLooperUntil(() -> false, 1500);
        assertEquals(paused, player.getPlayedTime());
        player.resumePlay();
        assertTrue(events.has("resume"));
        // After resume the time must pass the paused value within 2.5 s.
        assertTrue(runMainLooperUntil(() -> player.getPlayedTime() > paused, 2500));
        assertTrue(player.playSound(true));
        assertTrue(player.playSound(false));
    }
}
