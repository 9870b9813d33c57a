package com.talvanor.player.interfaces;

/**
 * Player监听类
 */
public interface IPlayerListener {
    /**
     * NPC打开成功
     */
    void onNpcOpenSuccess();

    /**
     * 播放成功
     */
    void onPlaySuccess();

    /**
     * 停止播放成功
     */
    void onStopSuccess();

    /**
     * 暂停播放成功
     */
    void onPauseSuccess();

    /**
     * 从暂停的状态恢复播放
     */
    void onResumeSuccess();

    /**
     * 播放失败
     *
     * @param error_code 错误代码
     * @param errorType  错误字符串
     */
    void onPlayFail(int error_code, String errorType);

    /**
     * 播放结束
     */
    void onPlayEnd();

    /**
     * 显示信息
     *
     * @param vesType 类型
     * @param iSync   标志
     * @param dlyTime 时间
     */
    void onDisplay(int vesType, int iSync, int dlyTime);
}
