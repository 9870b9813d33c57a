/*
 * Plays a local file whose path is the options' URL, registering end-of-file and file-ref
 * callbacks before opening it. startPlay reads the file duration into the shared options, and seek
 * compares requests against it, reporting play end instead of seeking past it.
 */
package com.talvanor.player;

import com.talvanor.player.utils.PlayerLog;

import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * 本地播放器
 */
class LocalPlayer extends BaseHikPlayer {

    private static final String TAG = "LocalHatPlayer";

    public LocalPlayer(PlayerOptions playerOptions) {
        super(playerOptions);
        init(playerOptions);
    }

    private void init(PlayerOptions playerOptions) {
        // This writes into the caller's options object, so isUseCacheFile() returns false for it
        // from here on.
        playerOptions.useCacheFile = false;
    }

    private PlayerCallBack.PlayerPlayEndCB playEndCB = new PlayerCallBack.PlayerPlayEndCB() {
        @Override
        public void onPlayEnd(int port) {
            PlayerLog.d(TAG, "file on play end...");
            if (getPlayerListener() != null) {
                getPlayerListener().onPlayEnd();
            }
        }
    };

    @Override
    public boolean openStream(byte[] bytes, int length) {
        if (!player.setFileEndCB(playerPortId, playEndCB)) {
            PlayerLog.e(TAG, "set file end cb fail, code: " + getLastError());
        }
        if (!player.setFileRefCB(playerPortId, fileRefCB)) {
            PlayerLog.e(TAG, "set file ref cb fail, code: " + getLastError());
        }
        // An open failure reaches the listener through playFailCallback, and the method still
        // returns true.
        if (!player.openFile(playerPortId, playOptions.getUrl())) {
            PlayerLog.e(TAG, "open file fail, code: " + getLastError());
            playFailCallback(getLastError(), "open file fail");
        }
        return true;
    }

    private PlayerCallBack.PlayerFileRefCB fileRefCB = new PlayerCallBack.PlayerFileRefCB() {
        @Override
        public void onFileRefDone(int port) {
            PlayerLog.d(TAG, "onFileRefDone: " + port);
        }
    };

    @Override
    public boolean startPlay() {
        if (!initPlayer(null, 0)) {
            playFailCallback(getLastError(), "init player fail");
            return false;
        }
        // The cast truncates the native duration to int. If this line is never reached totalTime
        // keeps its built value, and with 0 every non-negative seek reports play end.
        playOptions.totalTime = (int) player.getFileTime(playerPortId);
        PlayerLog.d(TAG, "file total time: " + playOptions.totalTime);
        return true;
    }

    @Override
    public boolean stopPlay() {
        super.stopPlay();
        // The file is closed between stopping and releasing.
        player.closeFile(playerPortId);
        super.release();
        return true;
    }

    @Override
    public boolean seek(int time) {
        // Example with totalTime 60: seek(60) fires onPlayEnd and returns true without touching
        // the file, while seek(30) resets the source buffer and passes 30000 to setPlayedTimeEx.
        if (time >= playOptions.totalTime) {
            if (getPlayerListener() != null) {
                getPlayerListener().onPlayEnd();
            }
            return true;
        }
        player.resetSourceBuffer(playerPortId);
        if (!player.setPlayedTimeEx(playerPortId, time * 1000)) {
            PlayerLog.d(TAG, "setPlayedTimeEx fail , code: " + getLastError());
            return false;
        }
        return true;
    }

}
