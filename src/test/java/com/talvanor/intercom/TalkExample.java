/*
 * Runs a talk session through TalkManager for talk.seconds, against the url, host and port given
 * by talk.* properties. The microphone is fed a generated tone through Robolectric's shadow. The
 * dump file is deleted first, so its length afterwards counts only what this run wrote. The last
 * AudioEngine log line tells what was played.
 */
package com.talvanor.intercom;

import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * What an app does with TalkManager: a voice talk with the server given by -D properties for
 * talk.seconds, printing each status, then the bytes sent and played. As the host, it gives the
 * microphone a 440 Hz tone. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkExample {

    @Test
    public void talk() throws Exception {
        // Every AudioRecord created from now on reads from a new ToneSource.
        ShadowAudioRecord.setSourceProvider(ToneSource::new);
        FileTestUtil.DUMP_FILE.delete();

        TalkManager talkManager = TalkManager.getInstance();
        talkManager.setVoiceTalkListener(status -> print("talk status: " + status));
        talkManager.startTalk(System.getProperty("talk.url", "talk/1"),
                System.getProperty("talk.host", "127.0.0.1"), Integer.getInteger("talk.port", 7990));
        // startTalk returns, and the session runs for talk.seconds (default 4) before stopTalk.
        Thread.sleep(Integer.getInteger("talk.seconds", 4) * 1000L);
        talkManager.stopTalk();

        print("bytes sent (" + FileTestUtil.DUMP_FILE + "): " + FileTestUtil.DUMP_FILE.length());
        List<ShadowLog.LogItem> played = ShadowLog.getLogsForTag("AudioEngine");
        // Shows only the latest AudioEngine log line, or a note when none was logged.
        print("audio engine: " + (played.isEmpty() ? "nothing played" : played.get(played.size() - 1).msg));
    }

    /** The microphone's input: a 440 Hz tone, read in real time. */
    static final class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        /**
         * Count of samples produced so far, which sets the tone's phase.
         */
        private long sample;

        ToneSource(AudioRecord record) {
            sampleRate = record.getSampleRate();
        }

        private short next() {
            // Amplitude 8000 of 32767. At 8000 Hz one 440 Hz cycle spans about 18.2 samples.
            return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / sampleRate));
        }

        private void pace(int samples) {
            try {
                // Sleeps as long as the samples would last, so reads arrive in real time: 320
                // samples at 8000 Hz sleep 40 ms.
                Thread.sleep(samples * 1000L / sampleRate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                audioData[offset + i] = next();
            }
            pace(size);
            return size;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
            // Writes each sample low byte first, as 16-bit PCM sits in a byte array; an odd size
            // leaves the last byte untouched.
            for (int i = 0; i + 1 < size; i += 2) {
                short value = next();
                audioData[offset + i] = (byte) value;
                audioData[offset + i + 1] = (byte) (value >> 8);
            }
            // size counts bytes, so the pace uses size / 2 samples.
            pace(size / 2);
            return size;
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
