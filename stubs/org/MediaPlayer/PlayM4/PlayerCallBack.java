/*
 * Stand-in for the PlayM4 player SDK's callback interfaces (no registry serves the SDK).
 * Only the callbacks that the player library registers.
 */
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {

    /** Receives each block the port plays while pre-record is on. */
    public interface PlayerPreRecordCB {
        void onPreRecord(int frameType, byte[] buffer, int totalLen);
    }

    /** Called once when a file source has been played to its end. */
    public interface PlayerPlayEndCB {
        void onPlayEnd(int port);
    }

    /** Called when a file source has been opened and indexed. */
    public interface PlayerFileRefCB {
        void onFileRefDone(int port);
    }
}
