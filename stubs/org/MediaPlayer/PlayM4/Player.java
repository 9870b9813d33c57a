/*
 * Stand-in for the PlayM4 player SDK (decoder and renderer), which no registry serves.
 * A renderer is not rebuilt and nothing is decoded: each port "plays" its source by consuming its
 * bytes on a thread of its own at one fixed nominal rate, BYTES_PER_SECOND. Played time, buffer
 * remain, file time, pre-record blocks and snapshots all follow from that.
 */
package org.MediaPlayer.PlayM4;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Player {

    /** The nominal play rate of every port. */
    public static final int BYTES_PER_SECOND = 64 * 1024;

    public static final int MAX_PORT = 32;

    public static final int ERR_NONE = 0;
    public static final int ERR_PARA_OVER = 1;
    public static final int ERR_ORDER = 2;
    public static final int ERR_OPEN_FILE = 7;
    public static final int ERR_BUF_OVER = 11;

    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 360;
    private static final int TICK_MS = 20;

    private static final Player INSTANCE = new Player();

    private final Map<Integer, Port> ports = new HashMap<>();
    private final Map<Integer, Integer> lastErrors = new HashMap<>();
    private int soundPort = -1;

    public static class MPInteger {
        public int value;
    }

    public static class SESSION_INFO {
        public int nInfoLen;
        public int nInfoType;
    }

    /** What one port holds: its settings, its source and its play state. */
    private static final class Port {
        final Map<String, Object> settings = new HashMap<>();
        final ArrayDeque<byte[]> held = new ArrayDeque<>();
        int heldBytes;
        int bufferLimit;
        boolean streamOpen;
        byte[] file;
        int filePosition;
        long playedBytes;
        boolean paused;
        boolean preRecord;
        boolean endReported;
        PlayerCallBack.PlayerPreRecordCB preRecordCB;
        PlayerCallBack.PlayerPlayEndCB fileEndCB;
        PlayerCallBack.PlayerFileRefCB fileRefCB;
        Thread playThread;
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    /**
     * A fixed number here, whatever is installed, where the SDK reports the version of its loaded
     * library.
     */
    public int getSdkVersion() {
        return 0x07030000;
    }

    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORT; i++) {
            if (!ports.containsKey(i)) {
                ports.put(i, new Port());
                lastErrors.remove(i);
                return i;
            }
        }
        return -1;
    }

    public boolean freePort(int port) {
        Port p;
        synchronized (this) {
            p = ports.remove(port);
            if (p == null) {
                return refuse(port, ERR_PARA_OVER);
            }
        }
        stopThread(p);
        return true;
    }

    public synchronized int getLastError(int port) {
        return lastErrors.getOrDefault(port, ERR_NONE);
    }

    public boolean setStreamOpenMode(int port, int mode) {
        return keep(port, "streamOpenMode", mode);
    }

    /**
     * Only stored: the key type and bit count are ignored and nothing is decrypted, whereas the
     * SDK uses the key to decrypt an encrypted stream.
     */
    public boolean setSecretKey(int port, int keyType, byte[] key, int keyBits) {
        return keep(port, "secretKey", key);
    }

    public boolean setDisplayBuf(int port, int count) {
        return keep(port, "displayBuf", count);
    }

    public boolean setHardDecode(int port, int hardDecode) {
        return keep(port, "hardDecode", hardDecode);
    }

    public boolean setSycGroup(int port, int group) {
        return keep(port, "syncGroup", group);
    }

    public boolean configureLogStatus(int port, int enable, int level) {
        return keep(port, "logStatus" + level, enable);
    }

    public boolean switchToWriteData(int port, int enable, int type) {
        return keep(port, "writeData", enable);
    }

    /**
     * Nothing is ever drawn on this surface, whereas the SDK renders the decoded frames onto it.
     */
    public boolean setVideoWindowEx(int port, int region, SurfaceTexture surfaceTexture) {
        return keep(port, "window" + region, surfaceTexture);
    }

    /**
     * Only records the port, and no sound comes out, whereas the SDK decodes and plays that port's
     * audio.
     */
    public synchronized boolean playSound(int port) {
        if (port(port) == null) {
            return false;
        }
        soundPort = port;
        return true;
    }

    public synchronized boolean stopSound() {
        soundPort = -1;
        return true;
    }

    /**
     * The header is ignored here, while the SDK uses it to learn the stream's format before it
     * decodes.
     */
    public synchronized boolean openStream(int port, byte[] header, int headerLength, int bufferSize) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (bufferSize <= 0) {
            return refuse(port, ERR_PARA_OVER);
        }
        p.streamOpen = true;
        p.bufferLimit = bufferSize;
        return true;
    }

    public boolean openStreamAdvanced(int port, int protocol, SESSION_INFO sessionInfo, byte[] info, int bufferSize) {
        return openStream(port, info, sessionInfo == null ? 0 : sessionInfo.nInfoLen, bufferSize);
    }

    public boolean closeStream(int port) {
        return update(port, p -> {
            p.streamOpen = false;
            p.held.clear();
            p.heldBytes = 0;
        });
    }

    public synchronized boolean inputData(int port, byte[] data, int length) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (!p.streamOpen || data == null || length < 0 || length > data.length) {
            return refuse(port, p.streamOpen ? ERR_PARA_OVER : ERR_ORDER);
        }
        if (p.heldBytes + length > p.bufferLimit) {
            return refuse(port, ERR_BUF_OVER);
        }
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        p.held.add(copy);
        p.heldBytes += length;
        return true;
    }

    public boolean resetSourceBuffer(int port) {
        return update(port, p -> {
            p.held.clear();
            p.heldBytes = 0;
        });
    }

    public synchronized int getSourceBufferRemain(int port) {
        Port p = port(port);
        if (p == null) {
            return 0;
        }
        return p.file != null ? p.file.length - p.filePosition : p.heldBytes;
    }

    public boolean setFileEndCB(int port, PlayerCallBack.PlayerPlayEndCB callBack) {
        return update(port, p -> p.fileEndCB = callBack);
    }

    public boolean setFileRefCB(int port, PlayerCallBack.PlayerFileRefCB callBack) {
        return update(port, p -> p.fileRefCB = callBack);
    }

    public boolean openFile(int port, String path) {
        PlayerCallBack.PlayerFileRefCB callBack;
        synchronized (this) {
            Port p = port(port);
            if (p == null) {
                return false;
            }
            try {
                p.file = Files.readAllBytes(Paths.get(path));
            } catch (IOException | RuntimeException e) {
                return refuse(port, ERR_OPEN_FILE);
            }
            p.filePosition = 0;
            p.playedBytes = 0;
            callBack = p.fileRefCB;
        }
        if (callBack != null) {
            callBack.onFileRefDone(port);
        }
        return true;
    }

    public boolean closeFile(int port) {
        return update(port, p -> p.file = null);
    }

    public synchronized long getFileTime(int port) {
        Port p = port(port);
        return p == null || p.file == null ? 0 : p.file.length / BYTES_PER_SECOND;
    }

    public synchronized boolean setPlayedTimeEx(int port, int timeMs) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        long position = (long) timeMs * BYTES_PER_SECOND / 1000;
        if (p.file == null || timeMs < 0 || position > p.file.length) {
            return refuse(port, p.file == null ? ERR_ORDER : ERR_PARA_OVER);
        }
        p.filePosition = (int) position;
        p.playedBytes = position;
        p.endReported = false;
        return true;
    }

    public synchronized int getPlayedTime(int port) {
        Port p = port(port);
        return p == null ? 0 : (int) (p.playedBytes / BYTES_PER_SECOND);
    }

    public boolean playEx(int port, SurfaceTexture surfaceTexture) {
        final Port p;
        synchronized (this) {
            p = port(port);
            if (p == null) {
                return false;
            }
            if (!p.streamOpen && p.file == null) {
                return refuse(port, ERR_ORDER);
            }
            p.settings.put("window0", surfaceTexture);
            p.paused = false;
            if (p.playThread != null) {
                return true;
            }
            p.playThread = new Thread(() -> playLoop(port, p), "PlayM4-port-" + port);
            p.playThread.setDaemon(true);
        }
        p.playThread.start();
        return true;
    }

    public synchronized boolean pause(int port, int pause) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.playThread == null) {
            return refuse(port, ERR_ORDER);
        }
        p.paused = pause == 1;
        return true;
    }

    public boolean stop(int port) {
        Port p;
        synchronized (this) {
            p = port(port);
            if (p == null) {
                return false;
            }
        }
        stopThread(p);
        return true;
    }

    public boolean setPreRecordFlag(int port, boolean flag) {
        return update(port, p -> p.preRecord = flag);
    }

    public boolean setPreRecordCallBack(int port, PlayerCallBack.PlayerPreRecordCB callBack) {
        return update(port, p -> p.preRecordCB = callBack);
    }

    public synchronized boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (p.playedBytes == 0) {
            return refuse(port, ERR_ORDER);
        }
        // A fixed 640 by 360 once anything has played, whatever the source, where the SDK reports
        // the size of the decoded picture.
        width.value = FRAME_WIDTH;
        height.value = FRAME_HEIGHT;
        return true;
    }

    public boolean getJPEG(int port, byte[] buffer, int bufferSize, MPInteger outLen) {
        MPInteger width = new MPInteger();
        MPInteger height = new MPInteger();
        if (!getPictureSize(port, width, height)) {
            return false;
        }
        // A flat dark gray frame, not the current decoded picture that the SDK captures.
        Bitmap frame = Bitmap.createBitmap(width.value, height.value, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        frame.recycle();
        if (jpeg.size() > Math.min(bufferSize, buffer.length)) {
            synchronized (this) {
                return refuse(port, ERR_BUF_OVER);
            }
        }
        System.arraycopy(jpeg.toByteArray(), 0, buffer, 0, jpeg.size());
        outLen.value = jpeg.size();
        return true;
    }

    /**
     * Quality, width and height are ignored here, so this gives the same image as getJPEG, unlike
     * the SDK, which uses them for the captured picture.
     */
    public boolean getHDJPEG(int port, byte[] buffer, int bufferSize, int quality, int width, int height, MPInteger outLen) {
        return getJPEG(port, buffer, bufferSize, outLen);
    }

    /** Consumes the port's source at the nominal rate, a block each tick, until the port is stopped. */
    private void playLoop(int port, Port p) {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] block = null;
            PlayerCallBack.PlayerPreRecordCB recordCB = null;
            PlayerCallBack.PlayerPlayEndCB endCB = null;
            synchronized (this) {
                if (p.playThread != Thread.currentThread()) {
                    return;
                }
                if (p.paused) {
                    continue;
                }
                block = take(p, BYTES_PER_SECOND * TICK_MS / 1000);
                p.playedBytes += block.length;
                if (p.preRecord && block.length > 0) {
                    recordCB = p.preRecordCB;
                }
                if (p.file != null && p.filePosition >= p.file.length && !p.endReported) {
                    p.endReported = true;
                    endCB = p.fileEndCB;
                }
            }
            if (recordCB != null) {
                recordCB.onPreRecord(0, block, block.length);
            }
            if (endCB != null) {
                endCB.onPlayEnd(port);
            }
        }
    }

    /** Takes up to max bytes from the port's source. Called holding the lock. */
    private static byte[] take(Port p, int max) {
        if (p.file != null) {
            int n = Math.max(0, Math.min(max, p.file.length - p.filePosition));
            byte[] block = new byte[n];
            System.arraycopy(p.file, p.filePosition, block, 0, n);
            p.filePosition += n;
            return block;
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        while (block.size() < max && !p.held.isEmpty()) {
            byte[] head = p.held.poll();
            int n = Math.min(head.length, max - block.size());
            block.write(head, 0, n);
            if (n < head.length) {
                byte[] rest = new byte[head.length - n];
                System.arraycopy(head, n, rest, 0, rest.length);
                p.held.addFirst(rest);
            }
            p.heldBytes -= n;
        }
        return block.toByteArray();
    }

    private void stopThread(Port p) {
        Thread thread;
        synchronized (this) {
            thread = p.playThread;
            p.playThread = null;
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** The port in use, or null after recording the refusal. Called holding the lock. */
    private Port port(int port) {
        Port p = ports.get(port);
        if (p == null) {
            lastErrors.put(port, ERR_PARA_OVER);
        }
        return p;
    }

    private boolean refuse(int port, int error) {
        lastErrors.put(port, error);
        return false;
    }

    /**
     * Each setter that goes through here only records its value, and nothing reads these settings
     * back, unlike the SDK, where they change decoding, display or logging.
     */
    private boolean keep(int port, String key, Object value) {
        return update(port, p -> p.settings.put(key, value));
    }

    /** Applies the change to the port in use; false, with the refusal recorded, for any other. */
    private synchronized boolean update(int port, Consumer<Port> change) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        change.accept(p);
        return true;
    }
}
