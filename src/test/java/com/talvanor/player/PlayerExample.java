package com.talvanor.player;

import com.talvanor.player.interfaces.IPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * What an app does with HatPlayer: plays one source given by -D properties, takes a snapshot and a
 * short recording, pauses and resumes, and stops at the end or after player.seconds. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * The field is volatile so that a value set by a failure or end callback is seen by the looper
     * wait, whichever thread set it.
     */
    private volatile boolean ended;

    @Test
    public void play() throws Exception {
        // Robolectric's log goes to stdout, so the player's log lines appear next to the example's
        // own.
        ShadowLog.stream = System.out;
        PlayerConfig.init(RuntimeEnvironment.getApplication());
        PlayerConfig.enableLog(true, false, false, false);
        File out = new File(System.getProperty("player.out", "target/player-example"));
        out.mkdirs();

        PlayerOptions options = new PlayerOptions.Builder()
                .setStreamType(Integer.getInteger("player.streamType", 3))
                .setUrl(System.getProperty("player.url"))
                .setServerIp(System.getProperty("player.serverIp", "127.0.0.1"))
                .setServerPort(Integer.getInteger("player.serverPort", 7881))
                .setPlayback(Boolean.parseBoolean(System.getProperty("player.playback", "false")))
                .setTotalTime(Integer.getInteger("player.totalTime", 0))
                .setSeekTime(Integer.getInteger("player.seekTime", 0))
                .setPlaySound(Boolean.parseBoolean(System.getProperty("player.sound", "false")))
                .setPlayerListener(new IPlayerListener() {
                    public void onNpcOpenSuccess() { print("onNpcOpenSuccess"); }
                    public void onPlaySuccess() { print("onPlaySuccess"); }
                    public void onStopSuccess() { print("onStopSuccess"); }
                    public void onPauseSuccess() { print("onPauseSuccess"); }
                    public void onResumeSuccess() { print("onResumeSuccess"); }
                    // A failure also sets ended, so the remaining waits return at once and the
                    // script runs quickly to stop and release.
                    public void onPlayFail(int code, String message) { print("onPlayFail " + code + " " + message); ended = true; }
                    public void onPlayEnd() { print("onPlayEnd"); ended = true; }
                    public void onDisplay(int type, int played, int total) { print("onDisplay " + played + "/" + total); }
                })
                .build();
        HatPlayer player = new HatPlayer();
        player.startPlay(options);

        runMainLooper(3000);
        File snapshot = new File(out, "snapshot.jpg");
        print("capturePhoto: " + player.capturePhoto(snapshot.getPath()));
        print("startRecordVideo: " + player.startRecordVideo(new File(out, "record.mp4").getPath()));
        runMainLooper(2000);
        print("stopRecordVideo: " + player.stopRecordVideo());
        player.pausePlay();
        runMainLooper(1000);
        player.resumePlay();
        // With player.seconds at 10 the wait is 4000 ms; at 6 or less the timeout is not positive
        // and the wait returns at once.
        runMainLooper(Integer.getInteger("player.seconds", 10) * 1000L - 6000);
        player.stopPlay();
        player.release();
        // A short looper run after release lets work posted during stop and release run before the
        // files are listed.
        runMainLooper(100);
        for (File file : out.listFiles()) {
            print("written: " + file + " (" + file.length() + " bytes)");
        }
    }

    /** Keeps the main looper running, as Android does, for ms or until the play ends. */
    private void runMainLooper(long ms) throws InterruptedException {
        TestSupport.runMainLooperUntil(() -> ended, ms);
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
