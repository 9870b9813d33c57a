/*
 * Plays an HTTP stream delivered as NPC callbacks: a head packet carries the file size and
 * triggers player setup, then media chunks go through handleData. handleData merges chunks into
 * one 3 MiB buffer until the bytes seen reach the file size or the buffer would overflow. It
 * flushes once and then passes later chunks straight to inputData.
 */
package com.talvanor.player;

import com.talvanor.player.constants.NpcConstants;
import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;

import org.hik.npc.NPCConvertCB;

class HttpPlayer extends BaseHikPlayer {

    private static final String TAG = "HttpHatPlayer";

    private int totalSize;

    private byte[] buffer;

    /**
     * -1 arms coalescing, 0 with a null buffer means pass-through, and with a buffer it counts the
     * bytes already copied.
     */
    private int bufferIndex;

    public HttpPlayer(PlayerOptions playerOptions) {
        super(playerOptions);
        setNpcDataCallback(new NPCConvertCB.NPCDataCB() {
            @Override
            public void onNPCData(long clientId, int dataType, byte[] bytes, int length) {
                PlayerLog.debugOnly(TAG,
                        "playerId: " + playerPortId + ", npcId: " + formatNpcId() + ", dataType: " + dataType + ", length: " + length);
                switch (dataType) {
                    // 头数据
                    case NpcConstants.DataType.NPC_DATA_HEAD:
                        PlayerLog.d(TAG, "NPC_DATA_HEAD length: " + length);
                        PlayerLog.d(TAG, "http head data: " + ParseUtils.bytesToHexStringLog(bytes));
                        // Setting buffer to null and bufferIndex to -1 arms coalescing. handleData
                        // allocates a buffer only in exactly that state. With no file size there is
                        // no end to coalesce up to, so bufferIndex 0 passes the data straight through.
                        initHttpPlayer(bytes, length);
                        buffer = null;
                        bufferIndex = totalSize > 0 ? -1 : 0;

                        break;
                    // 视频数据
                    case NpcConstants.DataType.NPC_DATA_VIDEO:
                    case NpcConstants.DataType.NPC_DATA_AUDIO:
                    case NpcConstants.DataType.NPC_DATA_MULTI:
                        handleData(bytes, length);

                        break;
                }
            }
        });
    }

    /**
     * Example with totalSize 1000 and chunks of 400, 400 and 200: the first two are copied (index
     * 400, then 800). For the third, 800 + 200 equals 1000, so the 800 buffered bytes and then the
     * 200 are input, and every later chunk passes straight through.
     */
    void handleData(byte[] bytes, int length) {
        if (bytes == null) {
            return;
        }
        if (buffer == null && bufferIndex == -1) {
            buffer = new byte[3 * 1024 * 1024];
            bufferIndex = 0;
        }
        if (buffer != null) {
            // A stream larger than 3 MiB flushes when a chunk would overflow the buffer, instead
            // of at the file size.
            if (bufferIndex + length <= buffer.length && bufferIndex + length != totalSize) {
                System.arraycopy(bytes, 0, buffer, bufferIndex, length);
                bufferIndex += length;
            } else {
                if (bufferIndex > 0) {
                    inputData(buffer, bufferIndex);
                }
                inputData(bytes, length);

                buffer = null;
                bufferIndex = 0;
            }
        } else {
            inputData(bytes, length);
        }
    }


    private void initHttpPlayer(byte[] bytes, int length) {
        // Bytes 7, 6, 5, 4 are copied in that order before conversion. A head shorter than 8 bytes
        // leaves totalSize unchanged, which is 0 on a fresh player.
        if (bytes.length >= 8) {
            byte[] dataArr = new byte[4];
            dataArr[0] = bytes[7];
            dataArr[1] = bytes[6];
            dataArr[2] = bytes[5];
            dataArr[3] = bytes[4];
            totalSize = ParseUtils.byteArrayToInt(dataArr, 0);
            PlayerLog.d(TAG, "get http file size: " + totalSize);
        }
        if (!initPlayer(null, 0)) {
            playFailCallback(getLastError(), "init player fail");
        }
    }

    @Override
    public boolean stopPlay() {
        super.stopPlay();
        super.release();
        return true;
    }

    @Override
    public boolean startPlay() {
        return openNpc(playOptions.getUrl(), 4);
    }

    @Override
    public boolean openStream(byte[] bytes, int length) {
        // The head bytes are not passed on, and the buffer size is a fixed 20 MiB, not the
        // options' getBuffSize().
        return player.openStream(playerPortId, null, 0, 20 * 1024 * 1024);
    }

    @Override
    public boolean seek(int time) {
        return false;
    }
}
