/*
 * Callbacks for reading cached playback data, with one onReceiveData call per frame read.
 */
package com.talvanor.player.interfaces;

/**
 * 回放缓存读取监听
 */
public interface RtpCacheListener {
    /**
     * 读到一帧缓存数据
     */
    void onReceiveData(byte[] buffer);

    void onStart();

    void onEnd();
}
