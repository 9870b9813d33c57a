/*
 * Stand-in for the NPC stream client SDK's callback interfaces (no registry serves the SDK).
 */
package org.hik.npc;

public class NPCConvertCB {

    /** Stream data: type 0 SDP, 1 video, 2 audio, 4 header. */
    public interface NPCDataCB {
        void onNPCData(long clientId, int dataType, byte[] data, int length);
    }

    /** Stream messages: type 1 is the stream closing. */
    public interface NPCMsgCB {
        void onNPCMsg(long clientId, int msgType, byte[] data, int length);
    }
}
