/*
 * Static helpers for the player: creating and deleting files, dumping a byte array to a file,
 * checking external storage, and converting between bytes, hex text and big- or little-endian
 * integers. No state is shared between methods. createNewFile uses deleteFile, and bytesToFile
 * uses createNewFile before writing. PlayerCacheFile relies on intToByteArray and byteArrayToInt
 * as a matching pair for its 4-byte length prefixes.
 */
package com.talvanor.player.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 播放器工具函数
 */
public class HikPlayerUtil {
    // 打印标签
    public static final String TAG = HikPlayerUtil.class.getSimpleName();

    /**
     * Makes sure the parent directories exist, removes any existing file and creates an empty one.
     * Each failed step is logged and returns false, as does an IOException.
     */
    public static boolean createNewFile(String filePath) {
        try {
            File file = new File(filePath);
            File dir = new File(file.getParent());
            if ((!dir.exists()) && (!dir.mkdirs())) {
                // 不能创建文件夹
                PlayerLog.e(TAG, "mkdirs() return false " + dir.getPath());
                return false;
            }

            if (file.exists()) {
                if (!deleteFile(file)) { // 如果文件存在则删除
                    PlayerLog.e(TAG, "deleteFile return false " + filePath);
                    return false;
                }
            }

            if (!file.exists()) {
                if (!file.createNewFile()) {
                    PlayerLog.e(TAG, "createNewFile() return false " + filePath);
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Renames the file to its path followed by the current millisecond digits, then deletes the
     * renamed copy. It returns false if either step fails; a failed delete leaves the file under
     * the new name.
     */
    public static boolean deleteFile(File file) {
        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        if (!file.renameTo(to)) {
            return false;
        }

        if (!to.delete()) {
            return false;
        }
        return true;
    }

    /**
     * The result of createNewFile is not checked, and any exception is only printed, so the caller
     * gets no signal that writing failed.
     */
    public static void bytesToFile(byte[] byteData, String fileName) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            createNewFile(fileName); // 创建已存在的文件会被删除
            fos = new FileOutputStream(fileName);
            bos = new BufferedOutputStream(fos);
            bos.write(byteData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing bos first flushes its buffer into fos before fos is closed.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取sdcard空间
     *
     * @return 剩余空间
     */
    public static long getSDCardRemainSize() {
        // 获取SDCard文件目录
        File sdCardFile = Environment.getExternalStorageDirectory();
        // 获取SDCard 指定目录下
        StatFs sf = new StatFs(sdCardFile.getPath());
        // 获取SDCard的Block大小
        long bSize = sf.getBlockSize();
        // 获取SDCard的空Block数
        long availBlocks = sf.getAvailableBlocks();
        // 返回值为SDCard的空余值，即Block数乘Block的大小
        return (availBlocks * bSize);
    }

    /**
     * 判断SDCard是否可用
     *
     * @return SDCard状态是否可用
     */
    public static boolean isSDCardAvailable() {
        // The result is true only when the first state read is MEDIA_MOUNTED and none of the later
        // reads returns CHECKING, NOFS, REMOVED, UNMOUNTED or SHARED. Each check queries the state
        // again.
        boolean status = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // 检查中映射为false
        status &= !Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING);

        // 无文件系统映射为false
        status &= !Environment.getExternalStorageState().equals(Environment.MEDIA_NOFS);

        // 移除映射为false
        status &= !Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED);

        // 卸载映射为false
        status &= !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED);

        // 共享映射为false
        status &= !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED);
        return status;
    }

    /**
     * Two lowercase characters per byte, and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] buf = new char[bytes.length * 2];
        int index;
        int indexHex = 0;
        for (byte b : bytes) {
            index = b;
            // Adding 256 maps a negative byte into 0..255: -1 becomes 255, giving "ff", while 10
            // gives "0a".
            if (b < 0) {
                index += 256;
            }
            buf[indexHex++] = HEX_DIGITS[index / 16];
            buf[indexHex++] = HEX_DIGITS[index % 16];
        }
        return new String(buf);
    }

    /**
     * An empty string returns null, and for an odd length the last character is ignored. A non-hex
     * character throws NumberFormatException from parseInt.
     */
    public static byte[] hexStrToBytes(String str) {
        if (str.length() < 1) {
            return null;
        }
        byte[] result = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            int high = Integer.parseInt(str.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(str.substring(i * 2 + 1, i * 2 + 2), 16);
            // The cast wraps values above 127: "ff" gives 15*16+15 = 255, stored as -1, so "0aff"
            // yields {10, -1}.
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }

    /**
     * Reads bytes[startPosition..startPosition+3] with the first byte most significant: {0,0,1,0}
     * gives 256. The shift of the top byte can set the sign bit, so {FF,FF,FF,FF} gives -1.
     */
    public static int byteArrayToInt(byte[] bytes, int startPosition) {
        int result = 0; // 最终返回值

        // 按大端序把4个字节拼成int
        for (int i = 0; i < 4; i++) {
            int offSet = (3 - i) * 8;
            result += (bytes[i + startPosition] & 0xFF) << offSet;
        }
        return result;
    }

    /**
     * Gives the same result as byteArrayToInt for the same four bytes.
     */
    public static int bytesToIntBig(byte[] src, int startPosition) {
        return (src[startPosition] & 0xFF) << 24 | (src[startPosition + 1] & 0xFF) << 16
                | (src[startPosition + 2] & 0xFF) << 8 | (src[startPosition + 3] & 0xFF);
    }

    /**
     * The cast keeps the sign, so {0x80, 0x00} gives -32768.
     */
    public static short bytesToShortBig(byte[] src, int startPosition) {
        return (short) ((src[startPosition] & 0xFF) << 8 | (src[startPosition + 1] & 0xFF));
    }

    /**
     * Takes the first byte as least significant: {1,0,0,0} gives 1.
     */
    public static int bytesToIntLittle(byte[] src, int startPosition) {
        return (src[startPosition] & 0xFF) | (src[startPosition + 1] & 0xFF) << 8
                | (src[startPosition + 2] & 0xFF) << 16 | (src[startPosition + 3] & 0xFF) << 24;
    }

    /**
     * Inverse of byteArrayToInt: 256 becomes {0,0,1,0}.
     */
    public static byte[] intToByteArray(int iSource) {
        return new byte[]{(byte) ((iSource >> 24) & 0xFF), (byte) ((iSource >> 16) & 0xFF),
                (byte) ((iSource >> 8) & 0xFF), (byte) (iSource & 0xFF)};
    }

    /**
     * Produces the same bytes as intToByteArray.
     */
    public static byte[] intToBytesBig(int iSource) {
        return new byte[]{(byte) ((iSource >> 24) & 0xFF), (byte) ((iSource >> 16) & 0xFF),
                (byte) ((iSource >> 8) & 0xFF), (byte) (iSource & 0xFF)};
    }

    /**
     * Reverses the big-endian order: 256 becomes {0,1,0,0}, which bytesToIntLittle turns back into
     * 256.
     */
    public static byte[] intToBytesLittle(int iSource) {
        byte[] bLocalArr = new byte[4];
        bLocalArr[3] = (byte) ((iSource >> 24) & 0xFF);
        bLocalArr[2] = (byte) ((iSource >> 16) & 0xFF);
        bLocalArr[1] = (byte) ((iSource >> 8) & 0xFF);
        bLocalArr[0] = (byte) (iSource & 0xFF);
        return bLocalArr;
    }
}
