/*
 * Stand-in for the audio SDK's codec parameters (no registry serves the SDK): the fields that are set.
 */
package com.hikvision.audio;

public class AudioCodecParam {
    public int nCodecType;
    public int nVolume;
    public int nBitRate;
    public int nChannel;
    public int nSampleRate;
    public int nBitWidth;
}
