package com.talvanor.player.interfaces;

/**
 * Player监听类
 */
public abstract class PlayerListener implements IPlayerListener {
    /**
     * NPC打开成功
     */
    public void onNpcOpenSuccess() {
    }

    /**
     * 播放成功
     */
    public void onPlaySuccess() {
    }

    /**
     * 停止播放成功
     */
    public void onStopSuccess() {
    }

    /**
     * 暂停播放成功
     */
    public void onPauseSuccess() {
    }

    /**
     * 从暂停的状态恢复播放
     */
    public void onResumeSuccess() {
    }

    /**
     * 播放失败
     *
     * @param errorCode 错误代码
     * @param errorMsg  错误字符串
     */
    public void onPlayFail(int errorCode, String errorMsg) {
    }

    /**
     * 播放结束
     */
    public void onPlayEnd() {
    }

    /**
     * 显示信息
     *
     * @param vesType 类型
     * @param playedTime 已播放时间，单位: 秒
     * @param totalTime  总时长，单位: 秒
     */
    public void onDisplay(int vesType, int playedTime, int totalTime) {
    }
}
