/*
 * These tests check the pieces HatPlayer's jobs rest on, each without a full player. They cover
 * HttpPlayer's chunk holding, with inputData overridden to capture what would be fed, and a
 * PlayerCacheFile round trip. They also cover PlayerLog's file output and PrivateProtocolThread's
 * header parsing across split reads, against a socket the test drives by hand. The last two tests
 * cover the HikPlayerUtil file and storage helpers under Robolectric shadows, and the byte and hex
 * conversions.
 */
package com.talvanor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.talvanor.player.cache.PlayerCacheFile;
import com.talvanor.player.interfaces.RtpCacheListener;
import com.talvanor.player.utils.HikPlayerUtil;
import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;
import com.talvanor.player.utils.PrivateProtocolThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The rules the player's jobs rest on: coalescing, the cache file, the log file, storage and bytes. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void httpPlayerHoldsChunksUntilTheFilesLastThenFeedsAllInOrder() {
        List<byte[]> fed = new ArrayList<>();
        HttpPlayer httpPlayer = new HttpPlayer(new PlayerOptions.Builder().build()) {
            @Override
            protected void inputData(byte[] buffer, int length) {
                // Copies only the first length bytes, so each record is exactly what was fed.
                fed.add(Arrays.copyOf(buffer, length));
            }
        };
        byte[] file = new byte[1050];
        new Random(1).nextBytes(file);
        // header packet: content length 1000, little-endian in bytes 4 to 7
        httpPlayer.npcDataCallback.onNPCData(0, 4, new byte[]{0, 0, 0, 0, (byte) 0xE8, 0x03, 0, 0}, 8);
        try {
            httpPlayer.handleData(Arrays.copyOfRange(file, 0, 400), 400);
            httpPlayer.handleData(Arrays.copyOfRange(file, 400, 800), 400);
            // After 800 of the 1000 bytes, nothing has been fed yet.
            assertTrue(fed.isEmpty());
            // The chunk that reaches byte 1000 releases the 800 held bytes as one feed, then feeds
            // its own 200 separately.
            httpPlayer.handleData(Arrays.copyOfRange(file, 800, 1000), 200);
            // The 50 bytes past the content length are fed directly as a third feed.
            httpPlayer.handleData(Arrays.copyOfRange(file, 1000, 1050), 50);
        } finally {
            // Release runs even if an assertion fails.
            httpPlayer.release();
        }
        assertEquals(3, fed.size());
        assertArrayEquals(Arrays.copyOfRange(file, 0, 800), fed.get(0));
        assertArrayEquals(Arrays.copyOfRange(file, 800, 1000), fed.get(1));
        assertArrayEquals(Arrays.copyOfRange(file, 1000, 1050), fed.get(2));

        // no content length: nothing to hold the chunks up to, so each is fed as it comes
        fed.clear();
        HttpPlayer unsized = new HttpPlayer(new PlayerOptions.Builder().build()) {
            @Override
            protected void inputData(byte[] buffer, int length) {
                fed.add(Arrays.copyOf(buffer, length));
            }
        };
        unsized.npcDataCallback.onNPCData(0, 4, new byte[8], 8);
        // Only 400 bytes of the 1050-byte array are passed, and they must come out as a single
        // feed.
        unsized.handleData(file, 400);
        unsized.release();
        assertEquals(1, fed.size());
    }

    @Test
    public void cacheFileGivesBackWhatWasWrittenInOrderAndLength() throws Exception {
        PlayerConfig.init(RuntimeEnvironment.getApplication());
        List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
        PlayerCacheFile cacheFile = new PlayerCacheFile(99, 200, new RtpCacheListener() {
            @Override public void onReceiveData(byte[] buffer) { received.add(buffer); }
            @Override public void onStart() { }
            @Override public void onEnd() { }
        });
        byte[] first = "first frame".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second frame, partly".getBytes(StandardCharsets.UTF_8);
        byte[] third = new byte[70000];
        new Random(3).nextBytes(third);
        // Two frames are written before start and one after; all three must come back in order.
        cacheFile.writeData(first, first.length);
        // Only the first 6 bytes of second are written, and that is all that comes back.
        cacheFile.writeData(second, 6);
        cacheFile.start();
        cacheFile.writeData(third, third.length);
        // Polls for up to 50 × 50 ms = 2.5 s for the three frames.
        for (int i = 0; i < 50 && received.size() < 3; i++) {
            Thread.sleep(50);
        }
        // Stopping the cache file afterwards must leave isStop true.
        cacheFile.stop();
        assertTrue(cacheFile.isStop());
        assertEquals(3, received.size());
        assertArrayEquals(first, received.get(0));
        assertArrayEquals(Arrays.copyOf(second, 6), received.get(1));
        assertArrayEquals(third, received.get(2));
    }

    @Test
    public void playerLogWritesItsLinesToTheOutputFile() throws Exception {
        File log = folder.newFile("player.log");
        PlayerLog.setOutputLog(true, log.getPath());
        PlayerLog.d("Tag", "first line");
        PlayerLog.e("Tag", "second line");
        File off = folder.newFile();
        // Turning output off stops any writing, so "not written" must not reach either file.
        PlayerLog.setOutputLog(false, off.getPath());
        PlayerLog.d("Tag", "not written");
        // a path that can't be opened leaves logging off
        PlayerLog.setOutputLog(true, folder.getRoot().getPath());
        PlayerLog.d("Tag", "not written either");
        // The off file stays empty.
        assertEquals(0, off.length());
        // the log is shared: threads left by earlier tests may write their own lines too
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(log.toPath())) {
            // Only this test's " Tag " lines are kept; both "not written" lines must be missing.
            if (line.contains(" Tag ")) {
                lines.add(line);
            }
        }
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" Tag first line"));
        assertTrue(lines.get(1).endsWith(" Tag second line"));
    }

    @Test
    public void privateProtocolJoinsHeaderFieldsSplitOverReads() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PrivateProtocolThread thread = new PrivateProtocolThread("127.0.0.1", device.getLocalPort(), "clip.bin", 0, 0);
            thread.setDataListener((type, data, read, total) -> got.add(type + " " + new String(data, StandardCharsets.UTF_8)));
            thread.setDownloadListener(success -> got.add("over " + success));
            thread.start();
            try (Socket socket = device.accept()) {
                // The 144-byte request is read and discarded.
                new DataInputStream(socket.getInputStream()).readFully(new byte[144]);
                OutputStream out = socket.getOutputStream();
                // magic, return value 0 (file data), body length 5, file size 5, body; cut mid-field
                byte[] reply = {(byte) 0xBB, (byte) 0xAA, 0x0B, (byte) 0xB9, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 5,
                        'h', 'e', 'l', 'l', 'o'};
                // The pieces cut the 21 bytes at 2 and 7: the 4-byte magic is split 2 + 2, and the
                // 4-byte return value is split 3 + 1 across the second and third writes.
                for (int[] piece : new int[][]{{0, 2}, {2, 7}, {7, 21}}) {
                    out.write(reply, piece[0], piece[1] - piece[0]);
                    out.flush();
                    Thread.sleep(150);
                }
                // Waits for the thread to finish after the end of the file is reported.
                thread.join(3000);
            }
        }
        // The body comes through as type 0 "hello", then the download ends with success.
        assertEquals(Arrays.asList("0 hello", "over true"), got);
    }

    @Test
    public void storageCallsCreateReplaceWriteAndDelete() throws Exception {
        File file = new File(folder.getRoot(), "a/b/c.jpg");
        // Creating a/b/c.jpg also creates the missing folders a and b.
        assertTrue(HikPlayerUtil.createNewFile(file.getPath()));
        assertTrue(file.isFile());
        HikPlayerUtil.bytesToFile(new byte[]{1, 2, 3}, file.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        // Calling create on an existing file leaves it empty.
        assertTrue(HikPlayerUtil.createNewFile(file.getPath()));
        assertEquals(0, file.length());
        assertTrue(HikPlayerUtil.deleteFile(file));
        assertFalse(file.exists());
        // Deleting a file that is already gone returns false.
        assertFalse(HikPlayerUtil.deleteFile(file));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(HikPlayerUtil.isSDCardAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(HikPlayerUtil.isSDCardAvailable());
        // ShadowStatFs takes total, free and available block counts, and the remaining size uses
        // the 10 available blocks: 10 × BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, HikPlayerUtil.getSDCardRemainSize());
    }

    @Test
    public void byteAndHexConversions() {
        assertEquals("0aab", HikPlayerUtil.bytesToHex(new byte[]{0x0a, (byte) 0xab}));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, HikPlayerUtil.hexStrToBytes("0aff"));
        assertNull(HikPlayerUtil.hexStrToBytes(""));
        // Reading from offset 1 takes 0, 0, 1, 2 big-endian: 1 × 256 + 2 = 258.
        assertEquals(258, HikPlayerUtil.byteArrayToInt(new byte[]{9, 0, 0, 1, 2}, 1));
        assertArrayEquals(new byte[]{0, 0, 1, 2}, HikPlayerUtil.intToByteArray(258));
        assertEquals(-2, HikPlayerUtil.bytesToIntBig(HikPlayerUtil.intToBytesBig(-2), 0));
        assertEquals(258, HikPlayerUtil.bytesToIntLittle(HikPlayerUtil.intToBytesLittle(258), 0));
        // 0x80 0x01 read as a signed big-endian short is -32768 + 1 = -32767.
        assertEquals(-32767, HikPlayerUtil.bytesToShortBig(new byte[]{(byte) 0x80, 0x01}, 0));

        byte[] buffer = new byte[8];
        // This writes 01 02 03 04 at offsets 1 to 4. The next call writes AB CD at offsets 5 and
        // 6, and bytes 0 and 7 are left at 0.
        ParseUtils.intToByteArrayByCopy(0x01020304, buffer, 1);
        ParseUtils.intTo2BytesAndCopy(0xABCD, buffer, 5);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, (byte) 0xAB, (byte) 0xCD, 0}, buffer);
        assertEquals(0x01020304, ParseUtils.byteArrayToInt(buffer, 1));
        assertEquals(0xABCD, ParseUtils.byteToInt(buffer, 5, 2));
        // The log form is lower-case two-digit hex separated by spaces.
        assertEquals("00 01 02 ab", ParseUtils.bytesToHexStringLog(new byte[]{0, 1, 2, (byte) 0xAB}));
    }
}
