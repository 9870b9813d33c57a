package com.talvanor.player.interfaces;

import android.graphics.SurfaceTexture;
import android.util.Size;

/**
 * 播放相对应的接口
 */
public interface IBasePlayer {
    /**
     * Switches sound on when isPlaySound is true and off otherwise. Like the other control calls
     * here, it reports the result as a boolean.
     */
    boolean playSound(boolean isPlaySound);

    /**
     * 开始播放
     *
     * @return true / false
     */
    boolean startPlay();

    /**
     * 停止播放
     *
     * @return true / false
     */
    boolean stopPlay();

    /**
     * 暂停播放
     *
     * @return true / false
     */
    boolean pausePlay();

    /**
     * 恢复播放
     *
     * @return true / false
     */
    boolean resumePlay();

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置surface
     */
    boolean setSurfaceTexture(SurfaceTexture surfaceTexture);

    /**
     * 截屏
     *
     * @return true / false
     */
    boolean capturePhoto(String path);

    /**
     * 录像录制接口
     *
     * @param path 录像保存路径
     * @return true : 录像开始成功
     */
    boolean startRecordVideo(String path);

    /**
     * 停止录像
     *
     * @return 录像保存路径
     */
    String stopRecordVideo();

    /**
     * 获得截屏后图片的大小
     *
     * @return 截屏后图像的宽和高，null获取失败
     */
    Size getPictureSize();

    /**
     * seek到指定时间
     *
     * @param time 指定的时间, 单位: 秒
     */
    boolean seek(int time);

    /**
     * 得到当前播放的时间, 单位: 秒
     *
     * @return int 播放时间
     */
    int getPlayedTime();

    /**
     * 得到监听
     *
     * @return 得到监听接口
     */
    IPlayerListener getPlayerListener();
}
