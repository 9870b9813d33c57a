/*
 * Encodes 16-bit PCM to 8-bit G.711 A-law or μ-law, one output byte per input sample. Each sample
 * is scaled down and its sign folded into an XOR mask. The segment table then places its magnitude
 * in one of eight segments, and the segment number and four mantissa bits form the code before the
 * mask is applied.
 */
package com.talvanor.intercom;

/**
 * G.711 编码：16 位 PCM 每个采样编码为一个字节
 */
public class AudioUtil {

    /**
     * Upper bounds of the eight segments: A-law against the 13-bit value, μ-law against the 14-bit
     * biased value.
     */
    private static final int[] SEG_A_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] SEG_U_END = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
    private static final int U_BIAS = 0x84;
    private static final int U_CLIP = 8159;

    /**
     * A-law 编码，最多 len 个采样，超出 pcm 或 out 的部分不处理
     */
    public static void encodeG711a(short[] pcm, byte[] out, int len) {
        // For example, len 320 with a 160-sample pcm encodes 160 samples; a negative len encodes
        // none.
        int count = Math.min(len, Math.min(pcm.length, out.length));
        for (int i = 0; i < count; i++) {
            out[i] = linearToALaw(pcm[i]);
        }
    }

    /**
     * μ-law 编码，最多 len 个采样，超出 pcm 或 out 的部分不处理
     */
    public static void encodeG711u(short[] pcm, byte[] out, int len) {
        int count = Math.min(len, Math.min(pcm.length, out.length));
        for (int i = 0; i < count; i++) {
            out[i] = linearToULaw(pcm[i]);
        }
    }

    private static byte linearToALaw(short sample) {
        int value = sample >> 3;
        int mask;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // -value - 1 maps -1 to 0, so negatives stay in range: -32768 >> 3 = -4096 becomes
            // 4095, the top of segment 7.
            value = -value - 1;
        }
        int seg = segment(value, SEG_A_END);
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = seg << 4;
        // Segments 0 and 1 both shift by 1. For example, value 100 falls in segment 2 (<= 0x7F),
        // giving 0x20 | ((100 >> 2) & 0x0F) = 0x29 before the mask.
        aval |= (value >> (seg < 2 ? 1 : seg)) & 0x0F;
        return (byte) (aval ^ mask);
    }

    private static byte linearToULaw(short sample) {
        int value = sample >> 2;
        int mask;
        if (value < 0) {
            value = -value;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        // The magnitude is clipped to 8159, then the bias 0x84 >> 2 = 33 is added. Sample 0 gives
        // 33, segment 0, mantissa (33 >> 1) & 0x0F = 0, so 0x00 ^ 0xFF = 0xFF. The clipped top,
        // 8192, is past segment 7 and takes the branch below.
        value = Math.min(value, U_CLIP) + (U_BIAS >> 2);
        int seg = segment(value, SEG_U_END);
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int uval = (seg << 4) | ((value >> (seg + 1)) & 0x0F);
        return (byte) (uval ^ mask);
    }

    private static int segment(int value, int[] ends) {
        for (int i = 0; i < ends.length; i++) {
            if (value <= ends[i]) {
                return i;
            }
        }
        // 8 means the value is above every bound; callers then emit the largest code.
        return ends.length;
    }
}
