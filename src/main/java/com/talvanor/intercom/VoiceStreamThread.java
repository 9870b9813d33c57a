/*
 * Abstract base for one voice call over TCP, run on its own thread. run connects to the server and
 * starts a SendThread for outgoing packets. startTalk then starts microphone capture, starts the
 * shared player and calls the subclass's unwrapData on this thread; when that returns or throws,
 * the finally block stops everything. Subclasses supply the outgoing packet format through
 * wrapData and the receive side through unwrapData. Status codes go to the listener in the order
 * TALK_START, then TALK_FAIL on failure, then TALK_STOP.
 */
package com.talvanor.intercom;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public abstract class VoiceStreamThread extends Thread {

    public static final int TALK_START = 1;
    public static final int TALKING = 2;
    public static final int TALK_STOP = 3;
    public static final int TALK_FAIL = 4;
    protected final String TAG = VoiceStreamThread.class.getSimpleName();

    protected String isu;
    protected int chanNo;
    protected boolean isStoped = false;

    protected Socket serverSocket;

    private InetSocketAddress serverAddress;

    //语音发送
    private SendThread writeThread;

    protected MediaAttr mediaAttr;

    /**
     * The socket is only created here. An SO_TIMEOUT of 30 seconds makes a blocking read that gets
     * no data for that long throw a SocketTimeoutException.
     */
    public VoiceStreamThread(String host, int port) {
        serverSocket = new Socket();
        try {
            serverSocket.setReuseAddress(true);
            serverSocket.setSoTimeout(30 * 1000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        serverAddress = new InetSocketAddress(host, port);
    }

    /**
     * 与服务器建立连接
     */
    @Override
    public void run() {
        super.run();
        try {
            setTalkStatus(TALK_START);
            // Blocks for up to 30 seconds; a timeout or refusal throws into the catch below, which
            // reports TALK_FAIL.
            serverSocket.connect(serverAddress, 30 * 1000);

            boolean isConnected = serverSocket.isConnected();
            Log.d(TAG, "Server Socket Connected: " + isConnected);
            if (isConnected) {

                writeThread = new SendThread();
                writeThread.setSocket(serverSocket);
                writeThread.setSubTag("talking");
                writeThread.start();

                startTalk();
            } else {
                setTalkStatus(TALK_FAIL);
                // On this path stopThread runs twice, here and in finally; the second call reports
                // no TALK_STOP because the first cleared the listener.
                stopThread();
            }

        } catch (Exception e) {
            setTalkStatus(TALK_FAIL);
            e.printStackTrace();
        } finally {
            stopThread();
        }
    }

    /**
     * Recording starts before playback and before unwrapData runs on this thread. mediaAttr must
     * be set by then, since both startRecord and startPlayVoice read it.
     */
    protected void startTalk() throws IOException {
        Log.d(TAG, "VoiceTalkThread is Start .... ");
        startRecord();
        startPlayVoice();
        unwrapData();
    }

    /**
     * Sequence number handed to wrapData, raised by one per packet across the whole call.
     */
    protected int index = 0;

    /**
     * 语音通话_开始录音
     */
    protected void startRecord() {
        Log.d(TAG, "startRecord... ");
        VoiceIntercomManager.getInstance().setAudioInfo(mediaAttr);
        VoiceIntercomManager.getInstance().startVoiceIntercom(new VoiceIntercomManager.OnVoiceDataListener() {
            @Override
            public void onNewVoiceData(byte[] data) {
                //这里只是直接发送出去了原始数据，可以在这里编码后进行发送

                if (data != null && data.length > 0) {
                    FileTestUtil.write(data);
                    int currentIndex = 0;
                    byte[] lastAudioData;
                    do {
                        // Splits each encoded packet into pieces of at most 2000 bytes: 4500 bytes
                        // becomes 2000, 2000 and 500, wrapped with consecutive index values.
                        int length = Math.min(data.length - currentIndex, 2000);
                        lastAudioData = wrapData(Arrays.copyOfRange(data, currentIndex, currentIndex + length), index++);
                        sendVoiceData(lastAudioData);
                        Log.d(TAG, "send voice, currentIndex: " + currentIndex + ", length: " + length + ", datalength: " + data.length);
                        currentIndex += length;
                    } while (currentIndex < data.length);
                }
            }
        });
    }

    /**
     * 获取需要发送的包
     */
    protected abstract byte[] wrapData(byte[] data, int index);

    /**
     * Synchronized because it is reached from run, from the capture callback through
     * sendVoiceData, and from TalkManager. Capture stops first, then the writer and socket, then
     * the shared player. TALK_STOP is reported before the listener is dropped, so only the first
     * call reports it.
     */
    public synchronized void stopThread() {
        Log.d(TAG, "stopThread...");
        isStoped = true;
        VoiceIntercomManager.getInstance().stopVoiceIntercom();
        stopAllSocket();
        stopPlayVoice();
        setTalkStatus(TALK_STOP);
        voiceTalkListener = null;
    }

    /**
     * 关闭所有线程
     */
    private void stopAllSocket() {
        if (writeThread != null) {
            writeThread.interrupt();
            writeThread = null;
        }

        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                // Closing the socket makes any read blocked on it throw a SocketException; the
                // field is cleared only after a successful close.
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void sendVoiceData(byte[] datas) {
        // Once the writer has stopped, for example after a socket write error, any further packet
        // ends the whole call. A stopThread meanwhile nulls the field, so it is read once.
        SendThread thread = writeThread;
        if (thread == null || thread.isStop()) {
            Log.d(TAG, "writeThread == null || writeThread.isStop()");
            stopThread();
            return;
        }
        thread.writeData(datas);
    }

    protected VoiceTalkListener voiceTalkListener;

    public interface VoiceTalkListener {

        /**
         * 音频通话过程数据回调
         */
        void onVoiceTalkData(byte[] data);

        /**
         * 通话状态改变
         *
         * @param status 状态
         */
        void onTalkStatus(int status);
    }

    public void setVoiceTalkListener(VoiceTalkListener voiceTalkListener) {
        this.voiceTalkListener = voiceTalkListener;
    }

    public void setIsu(String isu) {
        this.isu = isu;
    }

    public void setChanNo(int chanNo) {
        this.chanNo = chanNo;
    }

    /**
     * 是否正在语音通话中
     */
    protected boolean isTalking;

    public void setTalking(boolean talking) {
        isTalking = talking;
    }

    public boolean isTalking() {
        return isTalking;
    }

    /**
     * Copies all readable bytes and then releases the buffer, so the caller must not use buff
     * afterwards.
     */
    protected byte[] getBytes(ByteBuf buff) {
        byte[] bytes = new byte[buff.readableBytes()];
        buff.readBytes(bytes);
        ReferenceCountUtil.safeRelease(buff);
        return bytes;
    }

    public void setMediaAttr(MediaAttr mediaAttr) {
        this.mediaAttr = mediaAttr;
    }

    /**
     * 语音通讯：开始播放
     */
    protected void startPlayVoice() {

        // The settings are passed on before init because the player reads them only when it builds
        // a new engine; if it is already initialised, they have no effect on it.
        VoicePlayUtils.setCodeType(mediaAttr.getAudioType());
        VoicePlayUtils.setSampleRate(mediaAttr.getAudioSampleRate());
        VoicePlayUtils.setBitRate(mediaAttr.getAudioBitRate());

        if (!VoicePlayUtils.hasInit()) {
            VoicePlayUtils.init();
        }
        if (!VoicePlayUtils.isPlaying()) {
            VoicePlayUtils.startPlay();
        }
    }

    protected void playVoice(byte[] audioData) {
        VoicePlayUtils.writeData(audioData);
    }

    protected abstract void unwrapData() throws IOException;

    protected void stopPlayVoice() {
        // The player is static and shared, so this releases it for every user, not just this call.
        VoicePlayUtils.release();
    }

    protected String talkUrl;

    public void setTalkUrl(String talkUrl) {
        this.talkUrl = talkUrl;
    }

    protected void setTalkStatus(int status) {
        Log.d(TAG, "setTalkStatus... " + status);
        if (voiceTalkListener != null) {
            voiceTalkListener.onTalkStatus(status);
        }
    }
}
