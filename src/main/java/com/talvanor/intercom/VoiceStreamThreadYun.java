/*
 * Runs the client side of a voice intercom session over a length-prefixed binary stream. Every
 * frame is a 2-byte length followed by that many bytes, and those bytes begin with a 2-byte type.
 * startTalk sends a talk request and then blocks in unwrapData, which reassembles incoming frames
 * and dispatches them by type. A successful reply to the request sets the media attributes, starts
 * playback, recording and a periodic heartbeat on a Timer, and stopThread cancels that heartbeat
 * before the base class stops.
 */
package com.talvanor.intercom;

import android.util.Log;

import com.talvanor.player.utils.ParseUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads and writes use the base class's socket, stop flag, send, play and status helpers.
 */
public class VoiceStreamThreadYun extends VoiceStreamThread {

    private Timer heartTimer;
    private TimerTask heartTask;

    public VoiceStreamThreadYun(String ip, int port) {
        super(ip, port);
    }

    /**
     * The length field counts the 2-byte type plus the payload, so 160 bytes of audio give a
     * length of 162 and a 164-byte frame.
     */
    @Override
    protected byte[] wrapData(byte[] data, int index) {
        ByteBuf byteBuf = ByteBufAllocator.DEFAULT.buffer((4+data.length));
        byteBuf.writeShort(2+data.length);//length
        byteBuf.writeShort(3);//type 音频数据
        byteBuf.writeBytes(data);
        return getBytes(byteBuf);
    }

    @Override
    protected void startTalk() throws IOException {
        ByteBuf byteBuf = ByteBufAllocator.DEFAULT.buffer();
        // The length counts the 2-byte type, the 2 attribute bytes and 1 data byte, plus the URL,
        // so a 20-byte URL gives 25.
        byteBuf.writeShort(5+talkUrl.getBytes().length);//length，5表示命令字+缺省字+数据类型 1位
        byteBuf.writeShort(1);//type 对讲控制命令，1表示talkRequest
        byteBuf.writeByte(0);//attr高位
        byteBuf.writeByte(0);//attr低位
        byteBuf.writeByte(1);//data
        byteBuf.writeBytes(talkUrl.getBytes());
        sendVoiceData(getBytes(byteBuf));
        // The read loop runs on the calling thread and returns only when the session ends.
        unwrapData();//阻塞式
    }

    @Override
    protected void unwrapData() throws IOException {
        final int CMD_LENGTH =  2;//命令字获取
        final int LENGTH =  2;//一帧数据的长度
        final int STATE_HEADER = 2;//读取长度字段
        final int STATE_BODY = 3;//读取一帧数据
        byte[] headerBuffer = new byte[LENGTH];//对讲流程以二进制流双向传输
        // In the header state, length is the 2-byte field size; in the body state, it is the
        // frame's declared length. offset counts the bytes received so far in the current state.
        AtomicInteger length = new AtomicInteger(LENGTH);
        AtomicInteger offset = new AtomicInteger(0);
        AtomicInteger curState = new AtomicInteger(STATE_HEADER);
        // header points either at the reused 2-byte buffer or at a body array sized to the frame.
        byte[] header = headerBuffer;

        // The loop ends when the stop flag is set, when the socket is null or disconnected, or
        // when read returns end of stream.
        while (!isStoped && serverSocket!=null && serverSocket.isConnected()){

            //获取数据流中的data
            int readSize = serverSocket.getInputStream().read(header, offset.get(), length.get()-offset.get());
            if (readSize < 0) {
                break;
            }

            switch (curState.get()){
                case STATE_HEADER:
                    // The length field may arrive over more than one read.
                    if (offset.addAndGet(readSize) < LENGTH) {
                        break;
                    }
                    offset.set(0);
                    //读取数据中的LENGTH长度数据
                    length.set(ParseUtils.byteToInt(header, 0, LENGTH));
                    // A zero or negative length is skipped: the state stays on header and the next
                    // 2 bytes are read as a new length.
                    if(length.get() > 0){//获取下一包数据
                        curState.set(STATE_BODY);
                        header = new byte[length.get()];
                    } else {
                        length.set(LENGTH);
                    }
                    break;
                case STATE_BODY:
                    offset.addAndGet(readSize);
                    //长度对
                    if (offset.get() == length.get()){
                        int cmd = header.length >= CMD_LENGTH ? ParseUtils.byteToInt(header, 0, CMD_LENGTH) : -1;
                        if (cmd==3) {
                            if (header.length >= 66) {
                                // Audio frames carry their playable samples after the first 66
                                // bytes. A frame of 66 bytes or fewer is dropped.
                                playVoice(Arrays.copyOfRange(header, 66,header.length));
                            }
                        }else{
                            Log.d(TAG, "-->cmd: "+cmd+", info: "+ ParseUtils.bytesToHexStringLog(header));
                            switch (cmd){
                                case 1:
                                    // Index 8 is read below, so a reply needs at least 9 bytes. A
                                    // non-zero byte 3 fails the talk.
                                    if (header.length < 9 || header[3] != 0){
                                        setTalkStatus(TALK_FAIL);
                                    }else{
                                        /**<  audio type, 1-G711_U, 3-G711_A, 4-PCM */
                                        int audioType = header[6];
                                        int sampleRate = header[7];
                                        int bitrate = header[8];
                                        int heartPeriod = ParseUtils.byteToInt(header, 4, 2);
                                        Log.d(TAG, "audioType: "+audioType+", rate: "+sampleRate+", period: "+heartPeriod+", bitRate: "+bitrate);
                                        // The media attributes are set before playback, recording
                                        // and the heartbeat are started.
                                        initMediaAttr(audioType, sampleRate, bitrate);
                                        startPlayVoice();
                                        startRecord();
                                        startHeart(heartPeriod);
                                        setTalkStatus(TALKING);
                                    }
                                    break;
                                case 5:
                                    // For type 5, a non-zero byte 2 fails the talk; any other type
                                    // is only logged.
                                    if(header.length > 2 && header[2] != 0){
                                        setTalkStatus(TALK_FAIL);
                                    }
                                    break;
                            }
                        }
                        //读取header
                        offset.set(0);
                        curState.set(STATE_HEADER);
                        length.set(LENGTH);
                        // The body array is released and reading starts again with the shared
                        // 2-byte length buffer.
                        header = headerBuffer;
                    }
                    break;
            }
        }
        Log.d(TAG, "--> VoiceTalkThread read over..........");
    }

    /**
     * Converts the reply's codes into MediaAttr settings, creating MediaAttr on first use. Any
     * code not listed leaves the earlier value in place.
     */
    private void initMediaAttr(int audioType, int sampleRate, int bitrate) {
        if (mediaAttr == null){
            mediaAttr = new MediaAttr();
        }
        switch (audioType){
            case 1:
                mediaAttr.setAudioType(3);//G711_U
                break;
            case 3:
                mediaAttr.setAudioType(2);//G711_A
                mediaAttr.setAudioFrameLength(320);
                break;
            case 4:
                mediaAttr.setAudioType(1);
                mediaAttr.setAudioFrameLength(160);
                break;
        }
        switch (sampleRate){
            case 0:
                mediaAttr.setAudioSampleRate(8000);
                break;
            case 1:
                mediaAttr.setAudioSampleRate(16000);
                break;
            case 3:
                mediaAttr.setAudioSampleRate(44100);
                break;
            case 4:
                mediaAttr.setAudioSampleRate(48000);
                break;
        }
        switch (bitrate){
            case 0:
                mediaAttr.setAudioBitRate(8000);
                break;
            case 1:
                mediaAttr.setAudioBitRate(16000);
                break;
            case 2:
                mediaAttr.setAudioBitRate(32000);
                break;
            case 3:
                mediaAttr.setAudioBitRate(64000);
                break;
        }
    }

    /**
     * Any earlier timer is stopped first, so only one heartbeat runs at a time.
     */
    private void startHeart(int period){
        stopHeart();
        heartTimer = new Timer();
        heartTask = new TimerTask() {
            @Override
            public void run() {
                ByteBuf byteBuf = ByteBufAllocator.DEFAULT.buffer();
                // The length counts the 2-byte type, the 2 attribute bytes and the 2 reserved
                // bytes, so each heartbeat is 8 bytes on the wire.
                byteBuf.writeShort(6);//length
                byteBuf.writeShort(4);//type  对讲心跳包
                byteBuf.writeByte(0);
                byteBuf.writeByte(0);
                byte[] reserved = new byte[2];
                byteBuf.writeBytes(reserved);
                sendVoiceData(getBytes(byteBuf));
            }
        };
        // The first beat is sent after one second and then every period seconds. Timer.schedule
        // throws IllegalArgumentException if the period is 0.
        heartTimer.schedule(heartTask, 1000L, 1000L * period);
    }

    /**
     * Both fields are cancelled and cleared, so calling this again, or before any heartbeat has
     * started, does nothing.
     */
    private void stopHeart(){
        if (heartTimer != null){
            heartTimer.cancel();
            heartTimer = null;
        }
        if (heartTask != null){
            heartTask.cancel();
            heartTask = null;
        }
    }

    @Override
    public synchronized void stopThread() {
        // The heartbeat is cancelled before the base stop, so no further beats are scheduled while
        // the session shuts down.
        stopHeart();
        super.stopThread();
    }

}
