/*
 * Keeps at most one voice call running through this lazily created shared instance. startTalk
 * stops any previous call, builds a new stream thread for the given host and port, and starts it.
 * Status codes from that thread go to the listener set with setVoiceTalkListener. That field is
 * read at each event, so the listener may be set after startTalk. stopTalk stops the thread and
 * forgets it.
 */
package com.talvanor.intercom;

import android.util.Log;

public class TalkManager {
    private static final String TAG = TalkManager.class.getSimpleName();
    private VoiceStreamThread voiceStreamThread;

    private TalkManager() {
    }

    public static TalkManager getInstance() {
        if (mInstance == null) {
            synchronized (TalkManager.class) {
                if (mInstance == null) {
                    mInstance = new TalkManager();
                }
            }
        }
        return mInstance;
    }

    private static volatile TalkManager mInstance;

    public void startTalk(String talkUrl, final String serverHost, final int serverPort) {

        // Stopping first means the earlier call's TALK_STOP is reported before the new call
        // starts.
        stopTalk();

        Log.d(TAG, "url: " + serverHost + ":" + serverPort);
        voiceStreamThread = new VoiceStreamThreadYun(serverHost, serverPort);

        voiceStreamThread.setTalkUrl(talkUrl);
        voiceStreamThread.setTalking(true);
        voiceStreamThread.setVoiceTalkListener(new VoiceStreamThread.VoiceTalkListener() {
            @Override
            public void onVoiceTalkData(byte[] data) {
            }

            @Override
            public void onTalkStatus(int status) {
                if (voiceTalkListener != null) {
                    voiceTalkListener.onTalkStatus(status);
                }
            }
        });
        voiceStreamThread.start();
    }

    private VoiceTalkListener voiceTalkListener;

    public interface VoiceTalkListener {

        void onTalkStatus(int status);
    }

    public void setVoiceTalkListener(VoiceTalkListener voiceTalkListener) {
        this.voiceTalkListener = voiceTalkListener;
    }

    public void stopTalk() {
        if (voiceStreamThread != null) {
            voiceStreamThread.stopThread();
            voiceStreamThread = null;
        }
    }

    private void playVoice(byte[] data) {
        VoicePlayUtils.writeData(data);
    }
}
