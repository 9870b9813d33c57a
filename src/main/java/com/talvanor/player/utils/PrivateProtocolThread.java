/*
 * Downloads a file from a device over one TCP connection on its own thread. run connects and sends
 * a fixed 144-byte request built by sendDataHead. It then reads the reply through a state machine
 * that steps through a four-byte marker, a return value, a body length and a total length before
 * collecting each body; every body goes to the DataListener, and bodies with return value 0 count
 * toward the total. When the loop ends, by end of stream, a stop or an exception, the
 * DownloadListener learns whether the count reached the total, and the streams and socket are
 * closed. Settings and listeners are read by run, so they are set before start().
 */
package com.talvanor.player.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

@SuppressWarnings({"HardCodedStringLiteral", "IOResource", "IOResourceOpenedButNotSafelyClosed"})
public class PrivateProtocolThread extends Thread {

    private final String TAG = PrivateProtocolThread.class.getSimpleName();

    private String host = "192.168.42.1";
    private int port = 7878;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private FileOutputStream fileOutputStream; //写入本地的文件流

    private String filePath; // 文件路径
    private int type;
    private int chanNo = -1;
    private int seekType;
    private int seek;
    private int duration = -1;
    private File outFile = null;
    protected DownloadListener downloadListener;
    protected DataListener dataListener;
    private boolean isDirectTrans = false;

    // Set to true after every pass of the read loop, partial reads included; other code in the
    // package can clear it with setIsAlive and check it with getIsAlive.
    private boolean isAlive = true;
    private boolean isStop = false;

    // States of the reply parser in run, in the order one reply frame goes through them. After a
    // body the parser returns to STATUS_HEAD unless the file is complete.
    private final int STATUS_HEAD = 0x1;
    private final int STATUS_RVAL = 0x2;
    private final int STATUS_LENGTH = 0x3;
    private final int STATUS_TOTAL_LENGTH = 0x4;
    private final int STATUS_BODY = 0x5;

    private int status = STATUS_HEAD;
    // Milliseconds, used for the connect attempt and as the read timeout; a read that waits longer
    // throws, which ends run with a failed download. Both uses are read at the start of run, so a
    // later setTimeOut has no effect on them.
    private int TIME_OUT = 3000;
    // Lowest byte of the reply's return value. Only 0 and 1 are accepted, and only bodies with 0
    // add to readFileSize.
    private int retVal = -1;
    private int totalFileSize = 0;
    private int readFileSize = 0;

    // Only stores the arguments and creates an unconnected socket; no network work happens until
    // start() runs run.
    public PrivateProtocolThread(String host, int port,
                                 String filePath, int seekType, int seek) {
        this.host = host;
        this.port = port;
        this.socket = new Socket();
        this.filePath = filePath;
        this.seekType = seekType;
        this.seek = seek;
    }

    public void setTimeOut(int timeout) {
        TIME_OUT = timeout;
    }

    @Override
    public void run() {
        super.run();
        PlayerLog.d(TAG, "connect " + host + " : " + port);
        boolean downOk = false;
        try {
            PlayerLog.d(TAG, "try to connect...");
            socket.connect(new InetSocketAddress(host, port), TIME_OUT);
            PlayerLog.d(TAG, "socket is connected: " + socket.isConnected());
            socket.setTcpNoDelay(false);
            socket.setKeepAlive(true);
            socket.setSoTimeout(TIME_OUT);
            PlayerLog.d(TAG, "socket buffer: " + socket.getReceiveBufferSize());

            Thread.sleep(500);
            if (outFile != null && outFile.exists() && outFile.isFile()) {
                fileOutputStream = new FileOutputStream(outFile);
            }

            outputStream = socket.getOutputStream();
            sendDataHead();
            inputStream = socket.getInputStream();

            int readCount = 0;
            // In direct mode each read of up to 1024 bytes is handed on unparsed; otherwise
            // reading starts with one four-byte field.
            int readHeadLength = isDirectTrans ? 1024 : 4;
            byte[] readHeadBuffer = new byte[readHeadLength];
            int currHeadLen = 0;
            int bodyLen = 0;
            // Each read fills readHeadBuffer from offset currHeadLen with at most readHeadLength
            // bytes. The loop ends when a read returns 0 or -1 or when isStop is set; a zero body
            // length asks for zero bytes, so it also ends the loop here.
            while (!isStop && (readCount = inputStream.read(readHeadBuffer, currHeadLen, readHeadLength)) > 0) {
                if (isDirectTrans) {
                    if (dataListener != null) {
                        // Here the first argument is the byte count of this read, whereas framed
                        // bodies pass retVal; the size counters are never updated in this mode.
                        dataListener.onNewData(readCount, readHeadBuffer, readFileSize, totalFileSize);
                    }
                } else if (status != STATUS_BODY && currHeadLen + readCount < 4) {
                    // A 4-byte field split over reads: the rest is read into the same buffer.
                    currHeadLen += readCount;
                    readHeadLength = 4 - currHeadLen;
                } else {
                    // A four-byte field is complete. Offset and length are reset for the next
                    // field before the field is interpreted, so the switch can replace them, as
                    // STATUS_TOTAL_LENGTH does.
                    if (status != STATUS_BODY) {
                        currHeadLen = 0;
                        readHeadLength = 4;
                    }
                    switch (status) {
                        case STATUS_HEAD:
                            // A mismatch leaves the state at STATUS_HEAD, so the parser tests each
                            // following four bytes until the marker appears.
                            if (checkWhetherHead(readHeadBuffer)) {
                                status = STATUS_RVAL;//2
                            }
                            break;
                        case STATUS_RVAL:
                            // Only the lowest byte of the decoded int is kept; any value other
                            // than 0 or 1 aborts the download.
                            retVal = ParseUtils.byteArrayToInt(readHeadBuffer, 0) & 0xff;
                            if (retVal == 0 || retVal == 1) {
                                status = STATUS_LENGTH;  //3
                            } else {
                                PlayerLog.d(TAG, " STATUS_RVAL " + retVal);
                                isStop = true;
                            }
                            break;
                        case STATUS_LENGTH:
                            bodyLen = ParseUtils.byteArrayToInt(readHeadBuffer, 0);
                            status = STATUS_TOTAL_LENGTH;  //4
                            break;
                        case STATUS_TOTAL_LENGTH:
                            totalFileSize = ParseUtils.byteArrayToInt(readHeadBuffer, 0);
                            // The long cast keeps the subtraction from overflowing. Example: total
                            // 5000, 4000 bytes already received, body 1500; 1500 exceeds the 1000
                            // left, so the download stops. Bodies with retVal 1 skip this bound.
                            if (bodyLen < 0 || (retVal == 0 && bodyLen > (long) totalFileSize - readFileSize)) {
                                PlayerLog.d(TAG, " STATUS_TOTAL_LENGTH " + bodyLen + " totalFileSize: " + totalFileSize);
                                isStop = true;
                                break;
                            }
                            // The next reads fill a buffer of exactly the body length, starting at
                            // offset 0.
                            readHeadBuffer = new byte[bodyLen];
                            readHeadLength = bodyLen;
                            status = STATUS_BODY;   //5
                            break;
                        case STATUS_BODY:
                            // Example: a 1000-byte body that arrives as 600 and then 400 bytes
                            // leaves 400 to request at offset 600 after the first read, and 0
                            // after the second, which completes the body.
                            readHeadLength -= readCount;
                            if (readHeadLength == 0) {
                                if (dataListener != null) {
                                    dataListener.onNewData(retVal, readHeadBuffer, readFileSize, totalFileSize);
                                }
                                if (fileOutputStream != null) {
                                    // The whole buffer is written because it was allocated at
                                    // exactly bodyLen.
                                    fileOutputStream.write(readHeadBuffer);
                                    fileOutputStream.flush();
                                }
                                // once the whole file has arrived, the next read has zero length and ends the loop
                                if (retVal != 0 || (this.readFileSize += bodyLen) != this.totalFileSize) {
                                    currHeadLen = 0;
                                    status = STATUS_HEAD;
                                    readHeadLength = 4;
                                    readHeadBuffer = new byte[readHeadLength];
                                }
                            } else {
                                currHeadLen += readCount;
                            }
                            break;
                        default:
                            break;
                    }
                }
                setIsAlive(true);
            }
            PlayerLog.d(TAG, "readCount: " + readCount + " isStop: " + isStop + " readFileSize: " + readFileSize + " totalFileSize:" + totalFileSize);
            // Success needs a nonzero total matched by the bytes counted from retVal 0 bodies; a
            // stop or a closed stream before that reports failure.
            downOk = readFileSize == totalFileSize && totalFileSize != 0;
        } catch (Exception e) {
            downOk = false;
            e.printStackTrace();
        } finally {
            // The listener is told the result before the streams and socket are closed.
            if (downloadListener != null) {
                downloadListener.onDownloadOver(downOk);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            stopSocket();
        }
    }

    /**
     * 发送数据头包
     */
    private void sendDataHead() {
        if (outputStream == null || filePath == null) {
            return;
        }

        //写入播放设备的头
        try {
            byte[] buffer = new byte[144];
            //前四个字节表识头包
            buffer[0] = (byte) 0xAA;
            buffer[1] = (byte) 0xBB;
            buffer[2] = (byte) 0xB9;
            buffer[3] = (byte) 0x0B;

            //[4,8) seek类型
            ParseUtils.intToByteArrayByCopy(seekType, buffer, 4);
            //[8,12)seek偏移
            ParseUtils.intToByteArrayByCopy(seek, buffer, 8);
            // Bytes 12 to 16 stay zero. The new buffer is already zeroed, so a shorter path is
            // followed by zero bytes up to the channel byte.
            ParseUtils.intToByteArrayByCopy(0, buffer, 12);

            // Encoded with the platform default charset, so the length limit counts bytes, not
            // characters.
            byte[] filePathChars = filePath.getBytes();
            // The path has the 117 bytes before the channel byte at 133.
            if (filePathChars.length > 133 - 16) {
                throw new IOException("file path too long: " + filePathChars.length + " bytes");
            }
            System.arraycopy(filePathChars, 0, buffer, 16, filePathChars.length);

            // A channel number of 0 or less leaves byte 133 at zero, and the cast keeps only the
            // low eight bits.
            if (chanNo > 0) {
                buffer[133] = (byte) chanNo;
            }
            // Bytes 134 and 135 carry type. When duration is positive, bytes 136 to 140 hold the
            // flag 1 and bytes 140 to 144 hold the duration.
            ParseUtils.intTo2BytesAndCopy(type, buffer, 134);
            if (duration > 0) {
                ParseUtils.intToByteArrayByCopy(1, buffer, 136);
                ParseUtils.intToByteArrayByCopy(duration, buffer, 140);
            }
            PlayerLog.d(TAG, "write filePath: " + filePath + " chanNo: " + chanNo);
            PlayerLog.d(TAG, "write head: " + ParseUtils.bytesToHexStringLog(buffer));
            outputStream.write(buffer);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // No request was sent, so no reply is read: run reports the download as failed.
            isStop = true;
        }
    }

    boolean isConnect() {
        return socket != null && socket.isConnected();
    }

    boolean getIsAlive() {
        return isAlive;
    }

    synchronized void setIsAlive(boolean isAlive) {
        this.isAlive = isAlive;
    }

    // Synchronized so that run's finally block and interrupt from another thread do not close the
    // socket at the same time. The field is cleared only when this call closes the socket.
    private synchronized void stopSocket() {
        PlayerLog.d(TAG, "stopSocket.." + socket + ", close: " + (socket != null && socket.isClosed()));
        try {
            if (socket != null && !socket.isClosed()) {
                PlayerLog.d(TAG, "close socket...");
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void interrupt() {
        PlayerLog.d(TAG, " totalFileSize: " + totalFileSize);
        isStop = true;
        stopSocket();
        super.interrupt();
    }

    public int getTotalLength() {
        return totalFileSize;
    }

    // Compares all four bytes against a fixed reply marker, and the length check also rejects
    // buffers of any other size.
    private boolean checkWhetherHead(byte[] data) {
        byte[] head = {(byte) 0xBB, (byte) 0xAA, (byte) 0x0B, (byte) 0xB9};
        return data.length == 4 && Arrays.equals(head, data);
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public DataListener getDataListener() {
        return dataListener;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setChanNo(int chanNo) {
        this.chanNo = chanNo;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDirectTrans(boolean directTrans) {
        isDirectTrans = directTrans;
    }

    public interface DownloadListener {
        void onDownloadOver(boolean success);
    }

    public interface DataListener {
        void onNewData(int readCount, byte[] data, int readFileSize, int totalFileSize);
    }
}
