/*
 * Buffers RTP frames through a per-player file on disk. writeData appends length-prefixed records
 * through an output stream, while a background thread started by start() reads the same file
 * through a second stream and hands each complete frame to the RtpCacheListener. Because both
 * streams share one file, the reader trails the writer and sleeps 100 ms whenever it catches up.
 * stop() sets the shared isStop flag, interrupts the reader and closes both streams, and the
 * reader also calls stop() itself after about five seconds without data. isStop is never cleared,
 * so a stopped instance cannot read again.
 */
package com.talvanor.player.cache;

import com.talvanor.player.PlayerConfig;
import com.talvanor.player.interfaces.RtpCacheListener;
import com.talvanor.player.utils.HikPlayerUtil;
import com.talvanor.player.utils.PlayerLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 回放缓存类
 */
public class PlayerCacheFile {
    private static final String TAG = PlayerCacheFile.class.getSimpleName();

    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    /**
     * 线程是否停止
     */
    private volatile boolean isStop;

    /**
     * 线程是否在运行
     */
    private boolean running;

    /**
     * 回调监听类
     */
    private RtpCacheListener listener;

    /**
     * 空数据休眠时间
     */
    private int emptyDataSleepTime;

    /**
     * 读rtp数据线程
     */
    private ReadRtpCacheThread readFileThread;

    /**
     * hplayer only picks the file name, so each player handle gets its own rtp_cache_ file under
     * the cache directory.
     */
    public PlayerCacheFile(int hplayer, int emptyDataSleepTime, RtpCacheListener listener) {
        this.listener = listener;
        this.emptyDataSleepTime = emptyDataSleepTime;

        // 得到缓存文件
        String path = PlayerConfig.CACHE_DIRECTORY + File.separator + "rtp_cache_" + hplayer;
        File file = new File(path);
        // An old file is deleted so the reader starts from an empty file and never replays records
        // left by an earlier session.
        if (file.exists()) {
            file.delete();
        }

        // The output stream is opened first because it creates the file, which FileInputStream
        // needs to exist. If opening fails the exception is only printed, and any stream left null
        // makes writeData skip writing or readRtpData return null.
        try {
            // 得到输出流
            this.outputStream = new FileOutputStream(file);
            // 得到输入流
            this.inputStream = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写文件
     *
     * @param buf 数据
     * @param len 数据长度
     */
    public void writeData(byte[] buf, int len) {
        // Each record is a 4-byte big-endian length followed by len bytes. readRtpData parses this
        // same layout, so the two must change together. len must not exceed buf.length.
        // Read once: stop() on another thread may null the field meanwhile.
        FileOutputStream outputStream = this.outputStream;
        try {
            if (outputStream != null) {
                // 写数据的长度
                outputStream.write(HikPlayerUtil.intToByteArray(len));
                // 写数据
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called after construction. Each call creates and starts a new reader thread and
     * replaces the field without stopping the earlier thread.
     */
    public void start() {
        running = true;

        // 启动读rtp数据线程
        readFileThread = new ReadRtpCacheThread();
        readFileThread.start();
    }

    public void stop() {
        PlayerLog.d(TAG, "cache file stop...");

        // isStop is set before the interrupt so that the reader, woken from a sleep or wait, sees
        // the flag on its next loop check and exits.
        isStop = true;
        running = false;

        if (readFileThread != null) {
            readFileThread.interrupt();
        }

        // Once a stream is closed, a read or write already in progress fails with an IOException
        // that both sides only print. Nulling the fields makes later calls skip the streams.
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isStop() {
        return isStop;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 读取rtp缓存数据线程
     */
    private class ReadRtpCacheThread extends Thread {
        // 是否已经暂停
        private boolean isReadPaused = false;

        // 线程锁
        private final Object lock = new Object();

        // 线程等待
        private void onThreadWait() {
            try {
                synchronized (lock) {
                    lock.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 暂停读取
        public void readPause() {
            isReadPaused = true;
        }

        // 继续读取
        public void readResume() {
            isReadPaused = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            // count holds the number of consecutive empty reads, and any delivered frame resets it
            // to 0.
            int count = 0;
            while (!isStop) {
                // 暂停阻塞线程
                if (isReadPaused) {
                    onThreadWait();
                    continue;
                }

                // 读文件
                byte[] data = readRtpData();
                if (data != null && data.length > 0) {
                    count = 0;
                    if (listener != null) {
                        listener.onReceiveData(data);
                    }
                } else {
                    PlayerLog.debugOnly(TAG, "read no data...");
                    count++;
                    // Each empty read is followed by a 100 ms sleep, so 51 misses in a row take
                    // roughly 5.1 s before the reader stops the whole cache and returns.
                    if (count > 50) {
                        PlayerLog.d(TAG, "empty over 5s, return...");
                        stop();
                        return;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }

        private byte[] readRtpData() {
            byte[] data = null;

            // Read once: stop() on another thread may null the field meanwhile.
            FileInputStream inputStream = PlayerCacheFile.this.inputStream;
            if (inputStream == null) {
                return null;
            }

            try {
                // More than 4 available bytes means the length header and at least one payload
                // byte have been written.
                if (inputStream.available() > 4) {
                    // 取出帧的长度
                    byte[] lenByte = new byte[4];
                    inputStream.read(lenByte);
                    // The header is big-endian, matching intToByteArray in writeData: bytes 00 00
                    // 01 00 give a 256-byte frame.
                    int len = HikPlayerUtil.byteArrayToInt(lenByte, 0);

                    // 分配内存，取数据
                    data = new byte[len];
                    int currentLen = 0;
                    int readLen;
                    // The payload may still be being written, so partial reads are added up, with
                    // a 100 ms sleep when nothing is read. If isStop is set mid-frame, the partly
                    // filled array is dropped.
                    while (currentLen < len && !isStop) {
                        readLen = inputStream.read(data, currentLen, len - currentLen);
                        PlayerLog.debugOnly(TAG, "read length: "
                                + readLen + ", current length: " + currentLen + ", length: " + len);

                        if (readLen > 0) {
                            currentLen += readLen;
                        } else {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (currentLen < len) {
                        data = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null when the stream is closed, too few bytes are available or the frame is cut short.
            return data;
        }
    }
}
