/*
 * These tests drive the TalkManager singleton against a local TalkServer and check the status
 * codes its voice-talk listener reports. Robolectric's AudioRecord shadow is fed a tone source,
 * and each status is appended to one list. Every talk test starts a talk and then runs the main
 * looper until the server counters or the played-bytes log show traffic. Because TalkManager and
 * VoicePlayUtils keep state across tests, tearDown stops the talk, closes the server and releases
 * playback each time. The later tests check G.711 encoding, the packet cutting in
 * VoiceIntercomManager and the buffering in VoicePlayUtils.
 */
package com.talvanor.intercom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.talvanor.player.TestSupport;

import standin.TalkServer;

/** The voice talk as an app runs it through TalkManager, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TalkManagerTest {

    /**
     * The list is synchronized because the listener may add to it while the test's wait conditions
     * read it.
     */
    private final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every test gets the same instance, so its listener and any running talk carry over unless
     * tearDown stops the talk.
     */
    private final TalkManager talkManager = TalkManager.getInstance();
    private TalkServer server;

    @Before
    public void setUp() throws Exception {
        // Each AudioRecord created during a test reads its samples from a new
        // TalkExample.ToneSource instead of a microphone.
        ShadowAudioRecord.setSourceProvider(TalkExample.ToneSource::new);
        talkManager.setVoiceTalkListener(statuses::add);
        // Port 0 lets the system choose a free port, which getPort() returns. The server accepts
        // only "talk/7", which is why the refusal test with "talk/other" fails.
        server = new TalkServer(0, "talk/7", 3, 0, 1).start();
    }

    @After
    public void tearDown() throws Exception {
        talkManager.stopTalk();
        server.close();
        VoicePlayUtils.release();
    }

    /**
     * The wait runs the main looper in 50 ms steps so that work posted to it gets to run. It gives
     * up after 8000 ms and returns the condition's last value.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return TestSupport.runMainLooperUntil(condition, 8000);
    }

    /**
     * Takes the last "AudioEngine" log message and parses the number after its final space; a
     * message ending in " 150" gives 150. When nothing has been logged it gives 0.
     */
    private static long playedBytes() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AudioEngine");
        String last = logs.isEmpty() ? "0" : logs.get(logs.size() - 1).msg;
        return Long.parseLong(last.substring(last.lastIndexOf(' ') + 1));
    }

    @Test
    public void talkSendsAudioAndHeartbeatsAndPlaysWhatComesBack() throws Exception {
        // The dump file is removed first so that its length afterwards counts only this talk.
        FileTestUtil.DUMP_FILE.delete();
        talkManager.startTalk("talk/7", "127.0.0.1", server.getPort());
        // The wait lasts until the server has seen a heartbeat and some audio, and some audio
        // coming back has been played.
        assertTrue(waitFor(() -> server.heartbeats.get() >= 1 && server.audioFrames.get() > 0 && playedBytes() > 0));
        assertEquals("talk/7", server.requestedUrl);
        // Before stopTalk the listener has reported exactly 1 and then 2.
        assertEquals(Arrays.asList(1, 2), statuses);

        talkManager.stopTalk();
        assertEquals(3, (int) statuses.get(statuses.size() - 1));
        // The dump must hold at least as many bytes as the server received.
        assertTrue(FileTestUtil.DUMP_FILE.length() >= server.audioBytes.get());
        // The received total must be a multiple of 320, which is what whole 320-byte packets give.
        assertTrue(server.audioBytes.get() % 320 == 0);
    }

    @Test
    public void refusedUrlAndMissingServerFail() throws Exception {
        talkManager.startTalk("talk/other", "127.0.0.1", server.getPort());
        assertTrue(waitFor(() -> statuses.contains(3)));
        // A refused URL still reports 1 first, then 4, then 3.
        assertEquals(Arrays.asList(1, 4, 3), statuses);

        statuses.clear();
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nobody listening, so
        // the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        talkManager.startTalk("talk/7", "127.0.0.1", closedPort);
        assertTrue(waitFor(() -> statuses.contains(3)));
        assertEquals(Arrays.asList(1, 4, 3), statuses);
    }

    @Test
    public void talkReplySkipsAnEmptyFrameAndJoinsALengthSplitOverTwoReads() throws Exception {
        // The test plays the far end itself, so it can control exactly how the reply bytes are
        // split across reads.
        try (ServerSocket far = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            talkManager.startTalk("talk/7", "127.0.0.1", far.getLocalPort());
            try (Socket socket = far.accept()) {
                OutputStream out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Reads the request's 2-byte big-endian length, then reads and discards that many
                // bytes.
                in.readFully(new byte[in.readUnsignedShort()]);
                // The first two zeros form a frame of length 0, which must be skipped. The third
                // zero is the high byte of the next length; its low byte 9 arrives only after the
                // pause, so the reply length 0x0009 spans two reads.
                out.write(new byte[]{0, 0, 0});
                out.flush();
                // The pause keeps the split length bytes in separate reads.
                Thread.sleep(200);
                // the talk reply: accepted, heartbeat 1 s, audio code 3, rate 0, bit rate 1
                out.write(new byte[]{9, 0, 1, 0, 0, 0, 1, 3, 0, 1});
                out.flush();
                assertTrue(waitFor(() -> statuses.contains(2)));
                // Skipping the empty frame produces no failure status, only 1 and 2.
                assertEquals(Arrays.asList(1, 2), statuses);
            }
        }
    }

    /**
     * 0 maps to 0xD5 in A-law and 0xFF in μ-law, the usual G.711 codes for silence.
     */
    @Test
    public void g711EncodesKnownSamplesAndShortChunks() {
        short[] pcm = {0, 1000, 32767, -32768, -1000};
        byte[] aLaw = new byte[5];
        byte[] uLaw = new byte[5];
        AudioUtil.encodeG711a(pcm, aLaw, 5);
        AudioUtil.encodeG711u(pcm, uLaw, 5);
        assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xFA, (byte) 0xAA, 0x2A, 0x7A}, aLaw);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xCE, (byte) 0x80, 0x00, 0x4E}, uLaw);

        byte[] out = new byte[4];
        // Given a count of 4 but only two samples, the test expects two encoded bytes and the last
        // two output bytes left at 0.
        AudioUtil.encodeG711a(new short[2], out, 4);
        assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xD5, 0, 0}, out);
    }

    @Test
    public void voiceIntercomCutsEachFrameIntoSingleSizePackets() throws Exception {
        MediaAttr attr = new MediaAttr();
        attr.setAudioType(1);
        attr.setAudioSampleRate(20000);
        attr.setAudioFrameLength(320);
        List<byte[]> packets = Collections.synchronizedList(new ArrayList<>());
        VoiceIntercomManager manager = VoiceIntercomManager.getInstance();
        manager.setAudioInfo(attr);
        // Each packet is collected through the callback; the list is synchronized because it is
        // read by the wait condition.
        manager.startVoiceIntercom(packets::add);
        try {
            assertTrue(waitFor(() -> packets.size() >= 3));
        } finally {
            // Stopping in finally keeps the shared manager from capturing on into later tests if
            // the wait fails.
            manager.stopVoiceIntercom();
        }
        // frames of 800 samples at 20000 Hz: 320, 320 and 160 samples, a byte a sample
        assertEquals(320, packets.get(0).length);
        assertEquals(320, packets.get(1).length);
        assertEquals(160, packets.get(2).length);
        // The short third packet must be filled through its last byte.
        assertTrue(packets.get(2)[159] != 0);
    }

    @Test
    public void voicePlayHoldsPacketsUntilFifteenThenPlaysThemAll() throws Exception {
        VoicePlayUtils.init();
        // The log is cleared so that playedBytes sees only this test's playback.
        ShadowLog.clear();
        for (int i = 0; i < 14; i++) {
            VoicePlayUtils.write(new byte[10]);
        }
        Thread.sleep(300);
        // After 14 packets and 300 ms, nothing has been played yet.
        assertEquals(0, playedBytes());
        VoicePlayUtils.write(new byte[10]);
        // The fifteenth packet releases all the held ones: 15 × 10 = 150 bytes.
        assertTrue(waitFor(() -> playedBytes() == 150));
    }
}
