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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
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
            assertTrue(fed.isEmpty());
            httpPlayer.handleData(Arrays.copyOfRange(file, 800, 1000), 200);
            httpPlayer.handleData(Arrays.copyOfRange(file, 1000, 1050), 50);
        } finally {
            httpPlayer.release();
        }
        assertEquals(3, fed.size());
        assertArrayEquals(Arrays.copyOfRange(file, 0, 800), fed.get(0));
        assertArrayEquals(Arrays.copyOfRange(file, 800, 1000), fed.get(1));
        assertArrayEquals(Arrays.copyOfRange(file, 1000, 1050), fed.get(2));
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
        cacheFile.writeData(first, first.length);
        cacheFile.writeData(second, 6);
        cacheFile.start();
        cacheFile.writeData(third, third.length);
        for (int i = 0; i < 50 && received.size() < 3; i++) {
            Thread.sleep(50);
        }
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
        PlayerLog.setOutputLog(false, folder.newFile().getPath());
        PlayerLog.d("Tag", "not written");
        // the log is shared: threads left by earlier tests may write their own lines too
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(log.toPath())) {
            if (line.contains(" Tag ")) {
                lines.add(line);
            }
        }
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" Tag first line"));
        assertTrue(lines.get(1).endsWith(" Tag second line"));
    }

    @Test
    public void storageCallsCreateReplaceWriteAndDelete() throws Exception {
        File file = new File(folder.getRoot(), "a/b/c.jpg");
        assertTrue(HikPlayerUtil.createNewFile(file.getPath()));
        assertTrue(file.isFile());
        HikPlayerUtil.bytesToFile(new byte[]{1, 2, 3}, file.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertTrue(HikPlayerUtil.createNewFile(file.getPath()));
        assertEquals(0, file.length());
        assertTrue(HikPlayerUtil.deleteFile(file));
        assertFalse(file.exists());
        assertFalse(HikPlayerUtil.deleteFile(file));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(HikPlayerUtil.isSDCardAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(HikPlayerUtil.isSDCardAvailable());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, HikPlayerUtil.getSDCardRemainSize());
    }

    @Test
    public void byteAndHexConversions() {
        assertEquals("0aab", HikPlayerUtil.bytesToHex(new byte[]{0x0a, (byte) 0xab}));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, HikPlayerUtil.hexStrToBytes("0aff"));
        assertNull(HikPlayerUtil.hexStrToBytes(""));
        assertEquals(258, HikPlayerUtil.byteArrayToInt(new byte[]{9, 0, 0, 1, 2}, 1));
        assertArrayEquals(new byte[]{0, 0, 1, 2}, HikPlayerUtil.intToByteArray(258));
        assertEquals(-2, HikPlayerUtil.bytesToIntBig(HikPlayerUtil.intToBytesBig(-2), 0));
        assertEquals(258, HikPlayerUtil.bytesToIntLittle(HikPlayerUtil.intToBytesLittle(258), 0));
        assertEquals(-32767, HikPlayerUtil.bytesToShortBig(new byte[]{(byte) 0x80, 0x01}, 0));

        byte[] buffer = new byte[8];
        ParseUtils.intToByteArrayByCopy(0x01020304, buffer, 1);
        ParseUtils.intTo2BytesAndCopy(0xABCD, buffer, 5);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, (byte) 0xAB, (byte) 0xCD, 0}, buffer);
        assertEquals(0x01020304, ParseUtils.byteArrayToInt(buffer, 1));
        assertEquals(0xABCD, ParseUtils.byteToInt(buffer, 5, 2));
        assertEquals("00 01 02 ab", ParseUtils.bytesToHexStringLog(new byte[]{0, 1, 2, (byte) 0xAB}));
    }
}
