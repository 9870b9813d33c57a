/*
 * Plays an RTSP stream through NPC callbacks: the SDP packet carries session data that initialises
 * the player. Video, audio and multiplexed packets go straight to inputData, without the
 * coalescing HttpPlayer does. openStream wraps the given bytes and their length in a SESSION_INFO
 * for openStreamAdvanced and uses the options' buffer size.
 */
package com.talvanor.player;

import com.talvanor.player.constants.NpcConstants;
import com.talvanor.player.utils.PlayerLog;

import org.MediaPlayer.PlayM4.Player;
import org.hik.npc.NPCConvertCB;

class RtspPlayer extends BaseHikPlayer {

    private static final String TAG = "RtspHatPlayer";

    public RtspPlayer(PlayerOptions playerOptions) {
        super(playerOptions);
        setNpcDataCallback(new NPCConvertCB.NPCDataCB() {
            @Override
            public void onNPCData(long clientId, int dataType, byte[] bytes, int length) {
                PlayerLog.debugOnly(TAG,
                        "playerId: " + playerPortId + ", npcId: " + formatNpcId() + ", dataType: " + dataType + ", length: " + length);
                switch (dataType) {
                    // SDP数据
                    case NpcConstants.DataType.NPC_DATA_SDP:
                        PlayerLog.d(TAG, "NPC_DATA_SDP length: " + length);
                        initRtspPlayer(bytes, length);
                        break;
                    // 视频数据
                    case NpcConstants.DataType.NPC_DATA_VIDEO:
                    case NpcConstants.DataType.NPC_DATA_AUDIO:
                    case NpcConstants.DataType.NPC_DATA_MULTI:
                        inputData(bytes, length);
                        break;
                }
            }
        });
    }

    private void initRtspPlayer(byte[] bytes, int length) {
        // An init failure is reported with the native error code.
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
        Player.SESSION_INFO stSessionInfo = new Player.SESSION_INFO();

        stSessionInfo.nInfoLen = length;
        stSessionInfo.nInfoType = 1;
        // A failed open is logged with the native error and reported only through the false
        // return.
        if (!player.openStreamAdvanced(playerPortId, 1, stSessionInfo, bytes, playOptions.getBuffSize())) {
            PlayerLog.e(TAG, "player openStreamAdvanced error with " + getLastError());
            return false;
        }
        return true;
    }

    @Override
    public boolean seek(int time) {
        // RTSP seeking is not supported, and HatPlayer.seek ignores this false.
        return false;
    }

    @Override
    public boolean stopPlay() {
        super.stopPlay();
        // Returns true after releasing, so HatPlayer always fires onStopSuccess.
        super.release();
        return true;
    }

}
