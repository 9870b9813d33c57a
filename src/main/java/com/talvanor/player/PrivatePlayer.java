/*
 * Plays a private-protocol stream fetched by a PrivateProtocolThread built from the options'
 * server, URL and seek time. The thread's data listener turns a header packet into player setup
 * and coalesces file data the same way HttpPlayer does, using the file size the thread reports.
 * Any other packet type, or a failed download, reaches the listener as a play failure. startPlay
 * initialises the player first unless the format is PS, then starts the thread; stopPlay
 * interrupts it before stopping and releasing.
 */
package com.talvanor.player;

import com.talvanor.player.constants.VideoFormat;
import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;
import com.talvanor.player.utils.PrivateProtocolThread;

/**
 * PrivatePlayer类继承自BaseHikPlayer，用于播放私有协议的视频流。
 */
class PrivatePlayer extends BaseHikPlayer {

    private static final String TAG = "PrivateHatPlayer";

    // 私有协议处理线程
    private PrivateProtocolThread privateProtocolThread;

    // 数据缓冲区
    private byte[] buffer;

    // 缓冲区索引
    private int bufferIndex;

    /**
     * 私有协议数据监听器。
     * type为1时是头数据，为0时是文件数据，其余为失败。
     */
    private PrivateProtocolThread.DataListener dataListener = new PrivateProtocolThread.DataListener() {
        @Override
        public void onNewData(int type, byte[] bytes, int readFileSize, int fileSize) {
            if (type == 1) {
                PlayerLog.d(TAG, "get header info: " + ParseUtils.bytesToHexStringLog(bytes));
                // The header bytes go to initPlayer, which in PS mode is the first initialisation;
                // its result is not checked here.
                initPlayer(bytes, bytes.length);
            } else if (type == 0) {
                if (bytes == null) {
                    return;
                }
                // bufferIndex starts at -1 from init(), so the first data packet allocates the 3
                // MiB buffer. After the flush below it is 0 and packets pass straight through.
                if (buffer == null && bufferIndex == -1) {
                    buffer = new byte[3 * 1024 * 1024];
                    bufferIndex = 0;
                }
                if (buffer != null) {
                    // Example with fileSize 500 and packets of 300 and 200: 300 is buffered, then
                    // 300 + 200 equals 500, so the 300 buffered bytes and then the 200 are input.
                    if (bufferIndex + bytes.length <= buffer.length && bufferIndex + bytes.length != fileSize) {
                        System.arraycopy(bytes, 0, buffer, bufferIndex, bytes.length);
                        bufferIndex += bytes.length;
                    } else {
                        if (bufferIndex > 0) {
                            inputData(buffer, bufferIndex);
                        }
                        inputData(bytes, bytes.length);

                        buffer = null;
                        bufferIndex = 0;
                    }
                } else {
                    inputData(bytes, bytes.length);
                }
            } else {
                playFailCallback(-1, "private protocol get file data fail");
            }
        }
    };

    /**
     * 下载监听器。
     */
    private PrivateProtocolThread.DownloadListener downloadListener = new PrivateProtocolThread.DownloadListener() {
        @Override
        public void onDownloadOver(boolean status) {
            PlayerLog.d(TAG, "onDownloadOver, success: " + status);
            if (!status) {
                playFailCallback(-1, "play fail");
            }
        }
    };

    /**
     * PrivatePlayer构造函数。
     * @param playerOptions 播放器选项
     */
    public PrivatePlayer(PlayerOptions playerOptions) {
        super(playerOptions);
        init(playerOptions);
    }

    /**
     * 初始化PrivatePlayer。
     * @param playerOptions 播放器选项
     */
    private void init(PlayerOptions playerOptions) {
        privateProtocolThread = new PrivateProtocolThread(
                playerOptions.getServerIp(),
                playerOptions.getServerPort(),
                playerOptions.getUrl(),
                0,
                playerOptions.getSeekTime());
        privateProtocolThread.setDataListener(dataListener);
        privateProtocolThread.setDownloadListener(downloadListener);
        buffer = null;
        bufferIndex = -1;
    }

    @Override
    public boolean openStream(byte[] bytes, int length) {
        // Unlike HttpPlayer, this passes the header bytes and the options' buffer size to the
        // native open call.
        return player.openStream(playerPortId, bytes, length, playOptions.getBuffSize());
    }

    @Override
    public boolean startPlay() {
        // With PS, player setup is left to the header packet.
        if (playOptions.getVideoFormat() != VideoFormat.PS) {
            if (!initPlayer(null, 0)) {
                playFailCallback(getLastError(), "init player fail");
                return false;
            }
        }
        privateProtocolThread.start();

        return true;
    }

    @Override
    public boolean stopPlay() {
        // The thread is interrupted before the native player is stopped, and the method returns
        // true whatever either step does.
        privateProtocolThread.interrupt();
        super.stopPlay();
        super.release();
        return true;
    }

    @Override
    public boolean seek(int time) {
        return false;
    }

}
