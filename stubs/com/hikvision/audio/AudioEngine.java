/*
 * Stand-in for the audio SDK's AudioEngine, the audio output device, which no registry serves and
 * which is not rebuilt: it keeps its state from the calls it gets, takes input only while open and
 * playing, and logs how many bytes it has played.
 */
package com.hikvision.audio;

import android.util.Log;

public class AudioEngine {

    private static final String TAG = "AudioEngine";

    public static final int OK = 0;
    public static final int ERR_NOT_OPEN = -1;
    public static final int ERR_CODEC = -2;
    public static final int ERR_NOT_PLAYING = -3;

    /** Codec codes it knows: 1 A-law, 2 µ-law, 6 AAC. */
    private static final int[] CODECS = {1, 2, 6};

    private final int mode;
    private boolean open;
    private boolean playing;
    private AudioCodecParam param;
    private long playedBytes;

    public AudioEngine(int mode) {
        this.mode = mode;
    }

    public String getVersion() {
        return "audio-engine-standin-1.0 mode " + mode;
    }

    public synchronized int open() {
        open = true;
        return OK;
    }

    public synchronized int close() {
        open = false;
        playing = false;
        return OK;
    }

    public synchronized int setAudioParam(AudioCodecParam param, int type) {
        if (!open) {
            return ERR_NOT_OPEN;
        }
        for (int codec : CODECS) {
            if (codec == param.nCodecType) {
                this.param = param;
                return OK;
            }
        }
        return ERR_CODEC;
    }

    public synchronized int startPlay() {
        if (!open || param == null) {
            return ERR_NOT_OPEN;
        }
        playing = true;
        return OK;
    }

    public synchronized int stopPlay() {
        playing = false;
        Log.d(TAG, "stopPlay, played bytes: " + playedBytes);
        return OK;
    }

    public synchronized int inputData(byte[] data, int length) {
        if (!open || !playing) {
            return ERR_NOT_PLAYING;
        }
        playedBytes += length;
        Log.d(TAG, "played bytes: " + playedBytes);
        return OK;
    }
}
