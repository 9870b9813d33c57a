/*
 * Picks one concrete player on each start from the options' stream type and forwards later control
 * and query calls to it, holding it in a single field. startPlay tears down any previous player
 * before building the next, so at most one player is held at a time. Start failures reach the
 * options' listener as onPlayFail(-1, ...), and stop, pause and resume fire their success
 * callbacks only when the underlying call returns true. Construction requires PlayerConfig.init to
 * have completed, and query methods return false, null or 0 while no player is held.
 */
package com.talvanor.player;

import android.graphics.SurfaceTexture;
import android.util.Size;

import com.talvanor.player.constants.StreamType;
import com.talvanor.player.interfaces.IBasePlayer;
import com.talvanor.player.utils.PlayerLog;

import org.MediaPlayer.PlayM4.Player;

/**
 * HatPlayer类，用于播放视频流或视频文件。
 * 根据协议类型选择对应的播放器。
 */
public class HatPlayer {

    private static final String TAG = HatPlayer.class.getSimpleName();

    // 播放器接口
    private IBasePlayer player;

    /**
     * HatPlayer构造函数。
     * 如果未初始化PlayerConfig，则抛出IllegalArgumentException。
     */
    public HatPlayer() {
        // inited is set only as the last step of PlayerConfig.init, so an init call that threw on
        // a null context still leaves construction blocked.
        if (!PlayerConfig.inited) {
            throw new IllegalArgumentException("must call PlayerConfig.init() first");
        }
    }

    /**
     * 开始播放。
     *
     * @param playerOptions 播放器选项，包括流类型、URL、SurfaceTexture等。
     */
    public void startPlay(PlayerOptions playerOptions) {
        PlayerLog.d(TAG, "startPlay... options: " + playerOptions);

        // 如果正在播放，先停止播放
        if (player != null) {
            // The old player's own listener gets onStopSuccess if its stop reports true. Clearing
            // the field afterwards means a stream type that matches no case below leaves nothing
            // held.
            stopPlay();
            player = null;
        }

        // 0：HTTP，1：私有协议，2：RTSP，3：本地文件
        switch (playerOptions.getStreamType()) {
            case StreamType.HTTP:
                player = new HttpPlayer(playerOptions);
                break;
            case StreamType.PRIVATE:
                player = new PrivatePlayer(playerOptions);
                break;
            case StreamType.RTSP:
                player = new RtspPlayer(playerOptions);
                break;
            case StreamType.LOCAL_FILE:
                player = new LocalPlayer(playerOptions);
                break;
            default:
                PlayerLog.e(TAG, "can't find player by protocol mode: " + playerOptions.getStreamType());
        }

        if (player == null) {
            // 未找到播放器
            if (playerOptions.getPlayerListener() != null) {
                playerOptions.getPlayerListener().onPlayFail(-1, "none player by stream type: " + playerOptions.getStreamType());
            }
            return;
        }

        // On failure the field still holds the instance that failed to start, so later calls reach
        // it until release() or the next startPlay().
        if (!player.startPlay()) {
            if (playerOptions.getPlayerListener() != null) {
                playerOptions.getPlayerListener().onPlayFail(-1, "none player or start play fail...");
            }
            return;
        }
    }

    /**
     * 跳转到指定时间。
     *
     * @param time 跳转到的时间（秒）。
     */
    public void seek(int time) {
        PlayerLog.d(TAG, "seek... time: " + time);

        if (player == null) {
            PlayerLog.d(TAG, "player is null");
            return;
        }

        // The boolean result is dropped. The HTTP, private and RTSP players always return false
        // here, so only local files can seek.
        player.seek(time);
    }

    /**
     * 停止播放。
     */
    public void stopPlay() {
        PlayerLog.d(TAG, "stopPlay");

        if (player == null) {
            PlayerLog.d(TAG, "player is null");
            return;
        }

        // Every stopPlay shown in the concrete players returns true after releasing, so a held
        // player always produces onStopSuccess; the field itself is left set.
        if (player.stopPlay()) {
            if (player != null && player.getPlayerListener() != null) {
                player.getPlayerListener().onStopSuccess();
            }
        }
    }

    /**
     * 暂停播放。
     */
    public void pausePlay() {
        if (player == null) {
            PlayerLog.d(TAG, "player is null");
            return;
        }

        if (player.pausePlay()) {
            if (player != null && player.getPlayerListener() != null) {
                player.getPlayerListener().onPauseSuccess();
            }
        }
    }

    /**
     * 恢复播放。
     */
    public void resumePlay() {
        if (player == null) {
            PlayerLog.d(TAG, "player is null");
            return;
        }

        if (player.resumePlay()) {
            if (player != null && player.getPlayerListener() != null) {
                player.getPlayerListener().onResumeSuccess();
            }
        }
    }

    /**
     * 释放资源。
     */
    public void release() {
        if (player != null) {
            player.release();
            // Nulling the field sends every later call down its null branch until startPlay builds
            // a new player.
            player = null;
        }
    }

    /**
     * 设置SurfaceTexture。
     *
     * @param surfaceTexture SurfaceTexture对象。
     * @return 是否设置成功。
     */
    public boolean setSurfaceTexture(SurfaceTexture surfaceTexture) {
        return player != null && player.setSurfaceTexture(surfaceTexture);
    }

    /**
     * 捕获照片。
     *
     * @param filePath 文件路径。
     * @return 是否捕获成功。
     */
    public boolean capturePhoto(String filePath) {
        return player != null && player.capturePhoto(filePath);
    }

    /**
     * 开始录制视频。
     *
     * @param filePath 文件路径。
     * @return 是否开始录制成功。
     */
    public boolean startRecordVideo(String filePath) {
        return player != null && player.startRecordVideo(filePath);
    }

    /**
     * 停止录制视频。
     *
     * @return 播放器返回的录制结果，播放器为空时返回null。
     */
    public String stopRecordVideo() {
        return player == null ? null : player.stopRecordVideo();
    }

    /**
     * 获取图片大小。
     *
     * @return 图片大小。
     */
    public Size getPictureSize() {
        return player == null ? null : player.getPictureSize();
    }

    /**
     * 播放声音。
     *
     * @param playSound 是否播放声音。
     * @return 是否播放声音成功。
     */
    public boolean playSound(boolean playSound) {
        return player != null && player.playSound(playSound);
    }

    /**
     * 获取已播放时间。
     *
     * @return 已播放时间，播放器为空时返回0。
     */
    public int getPlayedTime() {
        return player == null ? 0 : player.getPlayedTime();
    }

    static {
        // Runs once when the class loads, before any constructor, so the native player instance is
        // queried even if PlayerConfig.init has not run.
        PlayerLog.d(HatPlayer.class.getSimpleName(), "player version: " + Player.getInstance().getSdkVersion());
    }

}
