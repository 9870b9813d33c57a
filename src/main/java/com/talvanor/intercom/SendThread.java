/*
 * Sends byte packets over a socket on its own thread: writeData queues a packet and wakes the loop
 * in run, which takes packets in arrival order and writes each one to the socket's output stream.
 * The queue is the only state both threads touch, and its own monitor guards both adding and
 * waiting. setSocket must be called before start. interrupt ends the loop, empties the queue and
 * drops the socket, and a failed write calls interrupt itself.
 */
package com.talvanor.intercom;

import android.util.Log;

import com.talvanor.player.utils.ParseUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 视频监控_语音通话的写入线程
 **/

public class SendThread extends Thread {

    private static final String TAG = SendThread.class.getSimpleName();
    private volatile boolean isStoped;
    private Socket socket;

    private final Queue<byte[]> dataQueue = new LinkedList<>();
    private static final int BUFF_MAX_SIZE = 2000;

    private String subTag = "";

    public void writeData(byte[] data) {

        synchronized (dataQueue) {
            // When more than 2000 packets are waiting, all of them are dropped, not just the
            // oldest: with 2001 queued, the next call leaves only the new packet.
            if (dataQueue.size() > BUFF_MAX_SIZE) {
                dataQueue.clear();
            }

            dataQueue.add(data);
            dataQueue.notify();
        }
    }

    @Override
    public void run() {
        super.run();
        byte[] data;

        boolean isFirstLog = true;
        int index = 0;

        Log.d(TAG, "write thread is started.");
        while (!isStoped) {
            synchronized (dataQueue) {
                // isStoped is checked under the lock, so a stop that is already set skips the
                // wait; after a wake with nothing queued, poll returns null and the else branch
                // logs it.
                if (!isStoped && dataQueue.size() == 0) {
                    try {
                        dataQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                data = dataQueue.poll();
            }
            if (data != null) {
                if (isFirstLog) {
                    Log.d(TAG, subTag + "first package: " + ParseUtils.bytesToHexStringLog(data));
                    isFirstLog = false;
                }
                // Logs once every 52 packets: the test is true when index was 51, and index then
                // restarts at 0.
                if (index++ > 50) {
                    Log.d(TAG, subTag + "data length: " + data.length + ", dataQueue length: " + dataQueue.size());
                    index = 0;
                }
                writeDataToOutSocket(data);
            } else {
                Log.e(TAG, "data is null");
            }
        }//end while
        Log.d(TAG, "write thread is stoped.");
    }

    /**
     * 发送数据
     */
    private void writeDataToOutSocket(byte[] data) {
        // Without a connected socket the packet is dropped with no error.
        if (socket != null && socket.isConnected()) {
            try {
                socket.getOutputStream().write(data);
            } catch (IOException e) {
                e.printStackTrace();
                // A write failure stops this thread, so isStop turns true for the sender to see.
                interrupt();

            }
        }
    }

    @Override
    public void interrupt() {
        // isStoped is set before super.interrupt() breaks a blocked wait(), so the woken loop ends.
        isStoped = true;
        super.interrupt();
        synchronized (dataQueue) {
            dataQueue.clear();
        }
        socket = null;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setSubTag(String subTag) {
        this.subTag = subTag + ", ";
    }

    public boolean isStop() {
        return isStoped;

    }
}
