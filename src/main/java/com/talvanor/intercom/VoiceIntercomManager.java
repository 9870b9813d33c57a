/*
 * Captures microphone audio through AudioCapture and hands it, encoded, to one listener per
 * session. For G.711 types the captured samples are cut into chunks of singleSize samples, and
 * each chunk is converted to one byte per sample. For type 3, byte frames go through an AAC
 * encoder instead. startVoiceIntercom always tears down the previous session first, and the type,
 * rate and chunk size it uses come from the last setAudioInfo call.
 */
package com.talvanor.intercom;

import android.util.Log;

import java.util.Arrays;

public class VoiceIntercomManager {

    private final String TAG = VoiceIntercomManager.class.getSimpleName();

    private static VoiceIntercomManager mInstance = null;

    private AudioCapture audioCapture;

    //默认2，320个字节
    private int singleSize = 320;

    //音频编码类型
    // 1 = “ITU G.711 A pcma”;
    // 2 = “ITU G.711 U pcmu”;
    // 3 = “ISO MPEG-4 AAC”
    private int audioType = 2;

    //采样率
    private int sampleRate = 8000;

    /**
     * Created only when audioType is 3; stopVoiceIntercom closes and clears it.
     */
    private AACEncoder aacEncoder;

    private VoiceIntercomManager() {
    }

    public static VoiceIntercomManager getInstance() {
        if (mInstance == null) {
            synchronized (VoiceIntercomManager.class) {
                if (mInstance == null) {
                    mInstance = new VoiceIntercomManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Any capture already running is stopped, and any encoder closed, first. audioType,
     * sampleRate and singleSize are read here, so setAudioInfo must come before this call.
     */
    public void startVoiceIntercom(final OnVoiceDataListener voiceDataListener) {

        stopVoiceIntercom();

        audioCapture = new AudioCapture();

        audioCapture.setOnAudioFrameCapturedListener(new AudioCapture.OnAudioFrameCapturedListener() {
            @Override
            public void onAudioFrameCaptured(short[] audioData) {
                if (audioData != null && voiceDataListener != null) {
                    int currentIndex = 0;
                    byte[] lastAudioData;

                    //可以发送原始数据，也可以对数据进行编码后输出
                    while (currentIndex < audioData.length) {
                        // Each frame is split into chunks of at most singleSize samples: a
                        // 1000-sample frame with singleSize 320 gives chunks of 320, 320, 320 and
                        // 40, each sent as its own packet.
                        int length = Math.min(audioData.length - currentIndex, singleSize);
                        lastAudioData = convert(Arrays.copyOfRange(audioData, currentIndex, currentIndex + length));
                        voiceDataListener.onNewVoiceData(lastAudioData);
                        Log.d(TAG, "cut data, currentIndex: " + currentIndex + ", length: " + length + ", datalength: " + audioData.length);
                        currentIndex += length;
                    }
                }
            }

            @Override
            public void onAudioFrameCaptured(byte[] audioData) {
                if (audioData != null && voiceDataListener != null) {
                    //编码
                    try {
                        // If encoding throws, the error is printed, that frame is dropped and the
                        // callback returns normally.
                        byte[] outAudio = aacEncoder.offerEncoder(audioData);
                        voiceDataListener.onNewVoiceData(outAudio);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Only type 3 creates the encoder and calls setBytesData(true), so aacEncoder stays null
        // for every other type.
        if (audioType == 3) {
            aacEncoder = new AACEncoder(sampleRate);
            audioCapture.setBytesData(true);
        }
        audioCapture.setSampleRate(sampleRate);
        boolean flag = audioCapture.startCapture();
        Log.d(TAG, "startCapture: " + flag);

    }

    private byte[] convert(short[] audioData) {
        // The output has one byte per sample of the chunk, as G.711 gives, so 320 samples at
        // 8000 Hz is 40 ms and a shorter last chunk gives a shorter packet.
        byte[] encodeResult = new byte[audioData.length];
        // For any type other than 1 or 2, the array is returned unfilled, still all zeros.
        switch (audioType) {
            case 1:
                AudioUtil.encodeG711a(audioData, encodeResult, audioData.length);
                break;
            case 2:
                AudioUtil.encodeG711u(audioData, encodeResult, audioData.length);
                break;
        }

        return encodeResult;
    }

    public void stopVoiceIntercom() {
        // Both steps check for null and clear the field, so calling this with nothing running, or
        // twice, does nothing.
        if (audioCapture != null) {
            audioCapture.stopCapture();
            audioCapture = null;
        }
        if (aacEncoder != null) {
            aacEncoder.close();
            aacEncoder = null;
        }
    }


    //设置音频编码的信息，这些应该在获取实时报文的时候获取到
    public void setAudioInfo(MediaAttr attr) {
        //音频编码 格式
        audioType = attr.getAudioType();
        //音频采样率
        sampleRate = attr.getAudioSampleRate();
        //音频每帧长度,这个根据返回报文解析，设置在信息中
        singleSize = attr.getAudioFrameLength();
    }

    //语音数据
    public interface OnVoiceDataListener {
        /**
         * Called once per encoded packet, from inside the capture callback.
         */
        void onNewVoiceData(byte[] data);
    }
}
