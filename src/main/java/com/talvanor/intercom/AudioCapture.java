/*
 * Records mono 16-bit PCM from the microphone and gives it to a listener in frames of a
 * twenty-fifth of a second, as byte or short arrays chosen by setBytesData. startCapture sizes and
 * starts an AudioRecord, then a reader thread that loops while the volatile capturing flag is set.
 * stopCapture clears the flag, waits up to a second for the thread, then stops and releases the
 * recorder. The sample rate has to be set before startCapture, since the frame size is fixed
 * there.
 */
package com.talvanor.intercom;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * 麦克风采集：单声道 16 位 PCM，每帧 40 ms，在采集线程中回调
 */
public class AudioCapture {

    private static final String TAG = AudioCapture.class.getSimpleName();

    /**
     * 25 frames per second gives 40 ms frames: 320 samples at the default 8000 Hz.
     */
    private static final int FRAMES_PER_SECOND = 25;

    private int sampleRate = 8000;

    private boolean bytesData;

    private AudioRecord audioRecord;

    private Thread captureThread;

    private volatile boolean capturing;

    private OnAudioFrameCapturedListener onAudioFrameCapturedListener;

    public interface OnAudioFrameCapturedListener {
        void onAudioFrameCaptured(short[] audioData);

        void onAudioFrameCaptured(byte[] audioData);
    }

    public void setOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener) {
        this.onAudioFrameCapturedListener = listener;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * true：回调 byte[] 帧，false：回调 short[] 帧
     */
    public void setBytesData(boolean bytesData) {
        this.bytesData = bytesData;
    }

    public boolean startCapture() {
        // A second start while running keeps the existing recorder and thread and reports success.
        if (capturing) {
            return true;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for parameters the device does not
        // support.
        if (minBufferSize <= 0) {
            Log.e(TAG, "invalid sample rate: " + sampleRate);
            return false;
        }
        // Samples per frame; at 16000 Hz this is 640 samples, or 1280 bytes.
        final int frameSamples = sampleRate / FRAMES_PER_SECOND;
        try {
            // The buffer is twice the larger of the platform minimum and one frame's bytes, so it
            // always holds at least two frames; at 8000 Hz that is max(min, 640) * 2.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, frameSamples * 2) * 2);
            // Bad parameters or source can leave the recorder uninitialised without throwing, so
            // the state is checked.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord initialize fail");
                releaseRecord();
                return false;
            }
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            Log.e(TAG, "start recording fail: " + e.getMessage());
            releaseRecord();
            return false;
        }
        capturing = true;
        captureThread = new Thread(() -> {
            while (capturing) {
                if (bytesData) {
                    // A new array for each frame, so a listener may keep the array it receives.
                    byte[] frame = new byte[frameSamples * 2];
                    // capturing is checked again after the blocking read, so no frame is delivered
                    // once stopCapture has begun. Reads that return zero or an error code are
                    // skipped.
                    if (audioRecord.read(frame, 0, frame.length) > 0 && capturing
                            && onAudioFrameCapturedListener != null) {
                        onAudioFrameCapturedListener.onAudioFrameCaptured(frame);
                    }
                } else {
                    short[] frame = new short[frameSamples];
                    if (audioRecord.read(frame, 0, frame.length) > 0 && capturing
                            && onAudioFrameCapturedListener != null) {
                        onAudioFrameCapturedListener.onAudioFrameCaptured(frame);
                    }
                }
            }
        }, TAG);
        captureThread.start();
        return true;
    }

    public void stopCapture() {
        capturing = false;
        if (captureThread != null) {
            try {
                // After at most a second the recorder is released below, whether or not the thread
                // has ended.
                captureThread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            captureThread = null;
        }
        releaseRecord();
    }

    private void releaseRecord() {
        if (audioRecord != null) {
            // stop is only called while recording, since after a failed start the recorder may not
            // be.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
