/*
 * Encodes mono 16-bit PCM to AAC-LC at 32 kbit/s with a MediaCodec encoder that the constructor
 * starts. offerEncoder spreads each PCM block over as many input buffers as it needs, stamps each
 * piece with a running presentation time, and collects whatever output is ready through drain. If
 * setup fails, the codec is released and nulled, so each later offerEncoder throws
 * IllegalStateException. close stops and releases the codec and can be called more than once.
 */
package com.talvanor.intercom;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC 编码：单声道 16 位 PCM 输入，MediaCodec 编码
 */
public class AACEncoder {

    private static final String TAG = AACEncoder.class.getSimpleName();

    /**
     * Waits up to 10 ms for a free input buffer; on timeout the loop drains output and tries
     * again.
     */
    private static final long TIMEOUT_US = 10_000;

    private final int sampleRate;

    private MediaCodec mediaCodec;

    /**
     * Timestamp in microseconds for the next queued piece, advanced by the duration of each
     * piece's samples.
     */
    private long presentationTimeUs;

    public AACEncoder(int sampleRate) {
        this.sampleRate = sampleRate;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "create aac encoder fail: " + e.getMessage());
            // Leaves mediaCodec null, which offerEncoder reports as an unavailable encoder.
            close();
        }
    }

    /**
     * 送入一帧 PCM，返回当前已编码好的数据（可能为空）
     */
    public byte[] offerEncoder(byte[] pcm) {
        if (mediaCodec == null) {
            throw new IllegalStateException("aac encoder not available");
        }
        // 按输入缓冲区容量分段送入
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // offset only advances when a buffer was filled. A timeout drains output first, which lets
        // the codec accept more input. An empty pcm skips the loop and returns only what is
        // already encoded.
        for (int offset = 0; offset < pcm.length; ) {
            int inputIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex < 0) {
                drain(encoded);
                continue;
            }
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
            // clear resets position and limit, so remaining() is the buffer's full capacity.
            inputBuffer.clear();
            int length = Math.min(inputBuffer.remaining(), pcm.length - offset);
            inputBuffer.put(pcm, offset, length);
            mediaCodec.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, 0);
            // length bytes are length / 2 samples. For example, 640 bytes at 8000 Hz give 320 *
            // 1,000,000 / 8000 = 40,000 us. With an odd length, the half sample is dropped from
            // the time.
            presentationTimeUs += length / 2 * 1_000_000L / sampleRate;
            offset += length;
        }
        drain(encoded);
        return encoded.toByteArray();
    }

    private void drain(ByteArrayOutputStream encoded) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputIndex;
        // A timeout of 0 returns at once. Any negative index (no output yet, a format change) ends
        // the loop, so output can trail input and come back in a later call.
        while ((outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
            ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
            byte[] chunk = new byte[bufferInfo.size];
            // Only the valid region, from offset for size bytes, is copied out of the output
            // buffer.
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(chunk);
            encoded.write(chunk, 0, chunk.length);
            mediaCodec.releaseOutputBuffer(outputIndex, false);
        }
    }

    public void close() {
        if (mediaCodec != null) {
            try {
                // stop throws IllegalStateException if the codec never started, for example when
                // configure failed. That is logged and ignored so release still runs.
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                Log.d(TAG, "codec not started");
            }
            mediaCodec.release();
            mediaCodec = null;
        }
    }
}
