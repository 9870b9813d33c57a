package com.talvanor.player.constants;

/**
 * NPC库常量接口定义类
 */
public interface NpcConstants {
    /**
     * 定义了回调数据的消息类型
     */
    interface MsgType {
        /**
         * 对端重连
         */
        int NPC_STREAM_RECONNECT = 0;

        /**
         * 流关闭
         */
        int NPC_STREAM_CLOSE = 1;

        /**
         * Track关闭
         */
        int NPC_TRACK_CLOSE = 2;

        /**
         * 流发布
         */
        int NPC_STREAM_ANNOUCE = 3;

        /**
         * UDP分配端口成功
         */
        int NPC_UDP_PORT_ASSIGN_OK = 4;

        /**
         * UDP分配端口失败
         */
        int NPC_UDP_PORT_ASSIGN_ERR = 5;
    }

    /**
     * 定义了回调数据的数据类型
     */
    interface DataType {
        /**
         * SDP信息
         */
        int NPC_DATA_SDP = 0;

        /**
         * 视频数据
         */
        int NPC_DATA_VIDEO = 1;

        /**
         * 音频数据
         */
        int NPC_DATA_AUDIO = 2;

        /**
         * 复合数据
         */
        int NPC_DATA_MULTI = 3;

        /**
         * 头信息数据
         */
        int NPC_DATA_HEAD = 4;

        /**
         * RTMP信息数据
         */
        int NPC_RTMP_INFO = 5;

        /**
         * 视频参数数据
         */
        int NPC_DATA_VIDEOPARA = 6;

        /**
         * 音频参数数据
         */
        int NPC_DATA_AUDIOPARA = 7;

        /**
         * 聚合数据
         */
        int NPC_DATA_AGGREGATE = 8;

        /**
         * HLS信息数据
         */
        int NPC_DATA_HLSINFO = 9;

        /**
         * Dash信息数据
         */
        int NPC_DATA_DASHINFO = 10;

        /**
         * 流信息
         */
        int NPC_DATA_MEDIAINFO = 11;
    }
}
