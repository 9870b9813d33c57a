/*
 * Mutable holder for talk audio settings, with defaults of type 2, 8000 Hz, a frame length of 320
 * and a bit rate of 16000. It only stores values; no setter checks its argument.
 */
package com.talvanor.intercom;

/**
 * 对讲音频属性：编码类型（1 G711A，2 G711U，3 AAC）、采样率、每帧长度、比特率
 */
public class MediaAttr {

    private int audioType = 2;

    private int audioSampleRate = 8000;

    private int audioFrameLength = 320;

    private int audioBitRate = 16000;

    public int getAudioType() {
        return audioType;
    }

    public void setAudioType(int audioType) {
        this.audioType = audioType;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioFrameLength() {
        return audioFrameLength;
    }

    public void setAudioFrameLength(int audioFrameLength) {
        this.audioFrameLength = audioFrameLength;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }
}
