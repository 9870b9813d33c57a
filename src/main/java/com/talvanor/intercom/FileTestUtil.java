/*
 * Appends each byte block to a fixed file in the JVM temporary directory, opening and closing it
 * on every call. synchronized keeps concurrent blocks from interleaving, and a failed write is
 * only logged.
 */
package com.talvanor.intercom;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 调试用：把发送的语音数据追加写入临时目录下的固定文件，便于事后检查
 */
public class FileTestUtil {

    private static final String TAG = FileTestUtil.class.getSimpleName();

    public static final File DUMP_FILE = new File(System.getProperty("java.io.tmpdir"), "talk_send.dump");

    public static synchronized void write(byte[] data) {
        try (FileOutputStream outputStream = new FileOutputStream(DUMP_FILE, true)) {
            outputStream.write(data);
        } catch (IOException e) {
            Log.e(TAG, "write dump fail: " + e.getMessage());
        }
    }
}
