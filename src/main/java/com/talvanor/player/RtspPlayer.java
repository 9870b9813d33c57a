package com.talvanor.player;

import com.talvanor.player.utils.PlayerLog;

import org.MediaPlayer.PlayM4.Player;
import org.hik.npc.NPCConvertCB;

/**
 * RTSP playback through NPC mode 1. SDP (type 0) initialises the player, and media packets (types
 * 1 to 3) are fed directly, with no coalescing.
 */
class RtspPlayer extends BaseHikPlayer {

    private static final String TAG = "RtspHatPlayer";

    public RtspPlayer(PlayerOptions playerOptions) {
        super(playerOptions);
        setNpcDataCallback(new NPCConvertCB.NPCDataCB() {
            @Override
            public void onNPCData(long l, int i, byte[] bytes, int i1) {
                PlayerLog.debugOnly(TAG,
                        "playerId: " + playerPortId + ", npcId: " + formatNpcId() + ", dataType: " + i + ", length: " + i1);
                switch (i) {
                    // SDP数据
                    case 0:
                        PlayerLog.d(TAG, "NPC_DATA_SDP length: " + i1);
                        initRtspPlayer(bytes, i1);
                        break;
                    // 视频数据
                    case 1:
                    case 2:
                    case 3:
                        inputData(bytes, i1);
                        break;
                }
            }
        });
    }

    private void initRtspPlayer(byte[] bytes, int length) {
        if (!initPlayer(bytes, length)) {
            playFailCallback(getLastError(), "init player fail");
        }
    }

    @Override
    public boolean startPlay() {
        return openNpc(playOptions.getUrl(), 1);
    }

    @Override
    public boolean openStream(byte[] bytes, int length) {
        // The SDP bytes are passed as session info of type 1 with their length. The buffer size
        // comes from the options.
        Player.SESSION_INFO stSessionInfo = new Player.SESSION_INFO();

        stSessionInfo.nInfoLen = length;
        stSessionInfo.nInfoType = 1;
        if (!player.openStreamAdvanced(playerPortId, 1, stSessionInfo, bytes, playOptions.getBuffSize())) {
            PlayerLog.e(TAG, "player openStreamAdvanced error with " + getLastError());
            return false;
        }
        return true;
    }

    @Override
    public boolean seek(int time) {
        // Seeking is not supported for RTSP.
        return false;
    }

    @Override
    public boolean stopPlay() {
        // Stop also releases, so this instance cannot be restarted.
        super.stopPlay();
        super.release();
        return true;
    }

}
