/*
 * Holds every setting one playback needs and is built only through its nested Builder, since the
 * constructor is private. totalTime and useCacheFile are package-visible so the players can write
 * them: LocalPlayer fills in the duration and turns off the cache file. isUseCacheFile falls back
 * to the playback flag while no explicit value was set. The private-protocol fields feed
 * PrivatePlayer's connection thread and its choice of when to initialise.
 */
package com.talvanor.player;

import android.graphics.SurfaceTexture;

import com.talvanor.player.constants.VideoFormat;
import com.talvanor.player.interfaces.IPlayerListener;

import java.util.Arrays;

/**
 * 播放器配置类
 */
public class PlayerOptions {

    /* SurfaceTexture对象，用于显示视频 */
    private SurfaceTexture surfaceTexture;

    /* 播放地址 */
    private String url;

    /* 播放器ID，默认为1 */
    private int playerId = 1;

    /* 是否硬解码 */
    private boolean hardDecode;

    /* 是否播放声音 */
    private boolean playSound;

    /* 总时长，单位：秒 */
    int totalTime;

    /* 跳转时间，单位：秒 */
    private int seekTime;

    /* 文件大小，单位：字节 */
    private int fileSize;

    /* 播放器协议类型，0：HTTP，1：私有协议，2：RTSP，3：本地文件 */
    private int streamType;

    /* 是否为回放播放器 */
    private boolean isPlayback;

    /* 密钥 */
    private byte[] secretKey;

    /* 是否使用缓存文件，未设置时取决于是否为回放 */
    Boolean useCacheFile;

    /* 缓冲区大小，单位：字节 */
    private int buffSize = 8 * 1024 * 1024;

    /* 播放器回调 */
    private IPlayerListener playerListener;

    // ------------------- 以下为私有协议播放相关选项 -------------------

    /* 视频格式 */
    private int videoFormat = VideoFormat.PS;

    /* 是否为同步组模式 */
    private boolean syncGroup = false;

    /* 服务器IP地址 */
    private String serverIp = "192.168.42.1";

    /* 服务器端口 */
    private int serverPort = 7881;

    /**
     * Only Builder calls this, so every instance starts with the field defaults: player ID 1, an 8
     * MiB buffer, PS video format and a default server address and port.
     */
    private PlayerOptions() {
    }

    /**
     * 获取播放地址
     * @return 播放地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 获取SurfaceTexture对象
     * @return SurfaceTexture对象
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * 是否硬解码
     * @return 是否硬解码
     */
    public boolean isHardDecode() {
        return hardDecode;
    }

    /**
     * 是否播放声音
     * @return 是否播放声音
     */
    public boolean isPlaySound() {
        return playSound;
    }

    /**
     * 设置是否播放声音
     * @param playSound 是否播放声音
     */
    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    /**
     * 获取总时长
     * @return 总时长
     */
    public int getTotalTime() {
        // Set by the builder and overwritten by LocalPlayer.startPlay with the file duration.
        // LocalPlayer.seek compares requested seconds against it.
        return totalTime;
    }

    /**
     * 获取文件大小
     * @return 文件大小
     */
    public int getFileSize() {
        return fileSize;
    }

    /**
     * 获取播放器ID
     * @return 播放器ID
     */
    public int getPlayerId() {
        return playerId;
    }

    /**
     * 获取协议类型
     * @return 协议类型
     */
    public int getStreamType() {
        // HatPlayer.startPlay switches on this value. One that matches no StreamType case makes it
        // report onPlayFail without building a player.
        return streamType;
    }

    /**
     * 是否为回放播放器
     * @return 是否为回放播放器
     */
    public boolean isPlayback() {
        return isPlayback;
    }

    /**
     * 获取密钥
     * @return 密钥
     */
    public byte[] getSecretKey() {
        return secretKey;
    }

    /**
     * A Boolean wrapper keeps "never set" apart from false. With null, playback options use a
     * cache file and live ones do not, and any explicit setUseCacheFile value wins.
     */
    public boolean isUseCacheFile() {
        if (useCacheFile == null) {
            return this.isPlayback;
        }
        return useCacheFile;
    }

    /**
     * 获取缓冲区大小
     * @return 缓冲区大小
     */
    public int getBuffSize() {
        // PrivatePlayer and RtspPlayer pass this to the native open call, while HttpPlayer ignores
        // it and uses its own fixed size.
        return buffSize;
    }

    /**
     * 获取服务器IP地址
     * @return 服务器IP地址
     */
    public String getServerIp() {
        // Used, with getServerPort(), only by PrivatePlayer to construct its protocol thread.
        return serverIp;
    }

    /**
     * 获取服务器端口
     * @return 服务器端口
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * 获取跳转时间
     * @return 跳转时间
     */
    public int getSeekTime() {
        // Passed unchanged to the PrivateProtocolThread constructor; no other code shown reads it.
        return seekTime;
    }

    /**
     * 是否为同步组模式
     * @return 是否为同步组模式
     */
    public boolean isSyncGroup() {
        return syncGroup;
    }

    /**
     * 获取视频格式
     * @return 视频格式
     */
    public int getVideoFormat() {
        // PS (0) makes PrivatePlayer wait for the header packet before initialising. Any
        // other value initialises the player at start.
        return videoFormat;
    }

    /**
     * 获取播放器回调
     * @return 播放器回调
     */
    public IPlayerListener getPlayerListener() {
        // HatPlayer checks this for null before each failure callback.
        return playerListener;
    }

    @Override
    public String toString() {
        return "PlayerOptions{" +
                "surfaceTexture=" + surfaceTexture +
                ", url='" + url + '\'' +
                ", playerId=" + playerId +
                ", hardDecode=" + hardDecode +
                ", playSound=" + playSound +
                ", totalTime=" + totalTime +
                ", seekTime=" + seekTime +
                ", fileSize=" + fileSize +
                ", streamType=" + streamType +
                ", isPlayback=" + isPlayback +
                ", secretKey=" + Arrays.toString(secretKey) +
                ", useCacheFile=" + useCacheFile +
                ", buffSize=" + buffSize +
                ", playerListener=" + playerListener +
                ", videoFormat=" + videoFormat +
                ", syncGroup=" + syncGroup +
                ", serverIp='" + serverIp + '\'' +
                ", serverPort=" + serverPort +
                '}';
    }

    /**
     * 播放器配置类构建器
     */
    public static class Builder {

        /**
         * Each setter writes straight into this single instance and build() returns it without
         * copying, so setter calls after build() still change the built options.
         */
        private PlayerOptions playerOptions;

        public Builder() {
            playerOptions = new PlayerOptions();
        }

        public Builder setSurfaceTexture(SurfaceTexture surfaceTexture) {
            playerOptions.surfaceTexture = surfaceTexture;
            return this;
        }

        public Builder setUrl(String url) {
            playerOptions.url = url;
            return this;
        }

        public Builder setHardDecode(boolean hardDecode) {
            playerOptions.hardDecode = hardDecode;
            return this;
        }

        public Builder setPlaySound(boolean playSound) {
            playerOptions.playSound = playSound;
            return this;
        }

        /**
         * For local files this value is replaced by the file duration when play starts.
         */
        public Builder setTotalTime(int totalTime) {
            playerOptions.totalTime = totalTime;
            return this;
        }

        public Builder setFileSize(int fileSize) {
            playerOptions.fileSize = fileSize;
            return this;
        }

        public Builder setPlayerId(int playerId) {
            playerOptions.playerId = playerId;
            return this;
        }

        /**
         * Values are the StreamType constants that HatPlayer dispatches on.
         */
        public Builder setStreamType(int streamType) {
            playerOptions.streamType = streamType;
            return this;
        }

        public Builder setPlayback(boolean playback) {
            playerOptions.isPlayback = playback;
            return this;
        }

        public Builder setSecretKey(byte[] secretKey) {
            playerOptions.secretKey = secretKey;
            return this;
        }

        /**
         * Once this is called the wrapper is non-null, and isUseCacheFile() stops following
         * setPlayback.
         */
        public Builder setUseCacheFile(boolean useCacheFile) {
            playerOptions.useCacheFile = useCacheFile;
            return this;
        }

        public Builder setBuffSize(int buffSize) {
            playerOptions.buffSize = buffSize;
            return this;
        }

        public Builder setServerIp(String serverIp) {
            playerOptions.serverIp = serverIp;
            return this;
        }

        public Builder setServerPort(int serverPort) {
            playerOptions.serverPort = serverPort;
            return this;
        }

        public Builder setPlayerListener(IPlayerListener playerListener) {
            playerOptions.playerListener = playerListener;
            return this;
        }

        public Builder setSeekTime(int seekTime) {
            playerOptions.seekTime = seekTime;
            return this;
        }

        public Builder setVideoFormat(int videoFormat) {
            playerOptions.videoFormat = videoFormat;
            return this;
        }

        public Builder setSyncGroup(boolean syncGroup) {
            playerOptions.syncGroup = syncGroup;
            return this;
        }

        /**
         * Repeated build() calls return the same object.
         */
        public PlayerOptions build() {
            return playerOptions;
        }
    }

}
