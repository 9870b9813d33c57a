/*
 * Holds one process-wide audio player in static fields, built on the AudioEngine library. init
 * opens and configures the engine from the codec, sample rate and bit rate last set; release tears
 * it down so the next init builds a fresh one. Data reaches the player in two ways. writeData
 * feeds the engine directly. write queues packets and, once 15 are waiting, starts a WriteThread
 * that plays the backlog until the queue runs dry.
 */
package com.talvanor.intercom;

import android.util.Log;

import com.hikvision.audio.AudioCodecParam;
import com.hikvision.audio.AudioEngine;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VoicePlayUtils {
    private static final String TAG = VoicePlayUtils.class.getSimpleName();

    private static boolean hasInit;

    private static volatile AudioEngine audioEngine;

    private static boolean isPlaying;

    private static WriteThread writeThread;

    private static final Queue<byte[]> bytes = new ConcurrentLinkedQueue<>();

    private static int codeType = 2;

    private static int sampleRate = 8000;
    private static int bitRate = 16000;

    /**
     * This is the queue depth that starts a WriteThread: the first 14 calls to write only queue,
     * and the 15th starts playback.
     */
    private static final int PLAY_DATA_COUNT = 15;

    public static void init() {
        // Once initialised, further calls do nothing until release clears hasInit.
        if (hasInit) {
            return;
        }

        isPlaying = false;
        initAudioEngine();
        // hasInit is set whatever code initAudioEngine returns.
        hasInit = true;
    }

    public static void release() {
        // The engine is stopped before it is closed; with no engine, only the queue and the flags
        // are reset.
        if (audioEngine != null) {
            audioEngine.stopPlay();
            audioEngine.close();
            audioEngine = null;
        }
        bytes.clear();
        isPlaying = false;
        hasInit = false;
    }

    private static int initAudioEngine() {
        Log.d(TAG, "initAudioEngine start, sampleRate: " + sampleRate + ", codeType: " + codeType + ", bitRate: " + bitRate);
        // An engine is built only when none exists, so setter values reach the engine only through
        // the next init after a release.
        if (audioEngine == null) {
            audioEngine = new AudioEngine(1);
            Log.d(TAG, "version: " + audioEngine.getVersion());
            audioEngine.open();

            AudioCodecParam param = new AudioCodecParam();
            param.nCodecType = codeType;  //2--ULAW 6--aac  1--ALAW
            param.nVolume = 80;
            param.nBitRate = bitRate;
            param.nChannel = 1;
            param.nSampleRate = sampleRate;
            param.nBitWidth = 2;

            int err = audioEngine.setAudioParam(param, 2);
            // A nonzero code is logged and returned, with the engine left open and kept in the
            // field.
            if (err != 0) {
                Log.d(TAG, "设置音频参数失败 : " + err);
                return err;
            } else {
                Log.d(TAG, "initAudioEngine success");
            }
        }
        return 0;
    }

    /**
     * 播放器是否完成初始化
     */
    public static boolean hasInit() {
        return hasInit;
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

    public static void startPlay() {
        // The engine is used without a null check, so init must have run first.
        audioEngine.startPlay();
        isPlaying = true;
    }

    public static void writeData(byte[] audioData) {
        // Data passed in before init, or after release, is dropped silently.
        AudioEngine engine = audioEngine;
        if (!hasInit || engine == null) {
            return;
        }
        engine.inputData(audioData, audioData.length);
    }

    public static void stopPlay(){
        audioEngine.stopPlay();
        isPlaying = false;
    }

    public static void write(byte[] data) {
        bytes.add(data);
        if (bytes.size() >= PLAY_DATA_COUNT) {
            // A new thread starts only when none is draining; packets added while one runs are
            // picked up by its loop.
            if (writeThread == null || !writeThread.isRunning()) {
                writeThread = new WriteThread();
                writeThread.start();
            }
        }
    }

    private static class WriteThread extends Thread {

        // Running from creation, so a write before run starts does not start a second thread.
        private volatile boolean isRunning = true;

        boolean isRunning() {
            return isRunning;
        }

        @Override
        public void run() {
            // A release meanwhile nulls the field, so this thread keeps the engine it started.
            AudioEngine engine = audioEngine;
            if (engine != null) {
                engine.startPlay();
                isPlaying = true;
                // The loop ends at the first empty poll, so playback stops once the backlog is
                // drained. A later write restarts it only after 15 packets build up again.
                while (true) {
                    byte[] data = bytes.poll();
                    if (data == null) {
                        break;
                    }
                    engine.inputData(data, data.length);
                }
                isPlaying = false;
                engine.stopPlay();
            }
            isRunning = false;
        }
    }

    /**
     * 音频播放，设置音频编码类型
     */
    public static void setCodeType(int audioType) {
        // Maps the intercom's type numbers to engine codec codes: 1 and 2 keep their values and 3
        // becomes 6; any other value keeps the previous setting.
        switch (audioType) {
            case 1:
                codeType = 1;
                break;
            case 2:
                codeType = 2;
                break;
            case 3:
                codeType = 6;
                break;
        }
    }

    /**
     * 音频播放，设置采样率
     */
    public static void setSampleRate(int sampleRate) {
        // Only the listed rates are taken; any other, such as 22050, leaves the previous rate in
        // place.
        switch (sampleRate) {
            case 8000:
                VoicePlayUtils.sampleRate = 8000;
                break;
            case 16000:
                VoicePlayUtils.sampleRate = 16000;
                break;
            case 32000:
                VoicePlayUtils.sampleRate = 32000;
                break;
            case 44100:
                VoicePlayUtils.sampleRate = 44100;
                break;
            case 48000:
                VoicePlayUtils.sampleRate = 48000;
                break;
        }
    }

    /**
     * 音频播放，设置比特率
     */
    public static void setBitRate(int bitRate) {
        // As with the sample rate, unlisted bit rates are ignored.
        switch (bitRate) {
            case 8000:
                VoicePlayUtils.bitRate = 8000;
                break;
            case 16000:
                VoicePlayUtils.bitRate = 16000;
                break;
            case 32000:
                VoicePlayUtils.bitRate = 32000;
                break;
            case 64000:
                VoicePlayUtils.bitRate = 64000;
                break;
        }
    }
}
