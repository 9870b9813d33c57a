/*
 * Sends log messages to the Android log and, separately, to a file, and each path is switched on
 * by its own static flag. setDebug gates e, i, d, v and w on the Android log, and setOnlyDebug
 * gates debugOnly alone. The file path ignores both flags and depends only on setOutputLog having
 * opened a stream. File writes and the opening or closing of that stream hold the same class lock,
 * so a line is never written to a stream while it is being replaced.
 */
package com.talvanor.player.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlayerLog {

    /**
     * Starts false, so e, i, d, v and w send nothing to the Android log until setDebug(true) is
     * called.
     */
    private static boolean DEBUG;

    /**
     * Read only by debugOnly, so those messages can be shown without turning on the other levels.
     */
    private static boolean FREQUENTLY = false;

    private static boolean OUTPUT_LOG = false;

    private static FileOutputStream sFos;

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    public static void setOnlyDebug(boolean debug) {
        FREQUENTLY = debug;
    }

    /**
     * Opening overwrites any existing file at filePath. If the close or the open throws, the trace
     * is printed and file logging stays off.
     */
    public static synchronized void setOutputLog(boolean isOutput, String filePath) {
        // The earlier file is closed; a new one is opened only to log to it, and logging is on
        // only once it is open.
        OUTPUT_LOG = false;
        try {
            if (sFos != null) {
                sFos.close();
                sFos = null;
            }
            if (isOutput) {
                sFos = new FileOutputStream(filePath);
                OUTPUT_LOG = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty message is kept out of the Android log but still reaches writeLog, where
     * string joining writes null as the text null.
     */
    public static void e(String TAG, String msg) {
        if (DEBUG) {
            if (!TextUtils.isEmpty(msg)) {
                Log.e(TAG, msg);
            }
        }
        if (OUTPUT_LOG) {
            writeLog(TAG, msg);
        }
    }

    public static void i(String TAG, String msg) {
        if (DEBUG) {
            if (!TextUtils.isEmpty(msg)) {
                Log.i(TAG, msg);
            }
        }
        if (OUTPUT_LOG) {
            writeLog(TAG, msg);
        }
    }

    public static void d(String TAG, String msg) {
        if (DEBUG) {
            if (!TextUtils.isEmpty(msg)) {
                Log.d(TAG, msg);
            }
        }
        if (OUTPUT_LOG) {
            writeLog(TAG, msg);
        }
    }

    public static void debugOnly(String TAG, String msg) {
        if (FREQUENTLY) {
            if (!TextUtils.isEmpty(msg)) {
                Log.d(TAG, msg);
            }
        }
        if (OUTPUT_LOG) {
            writeLog(TAG, msg);
        }
    }

    public static void v(String TAG, String msg) {
        if (DEBUG) {
            if (!TextUtils.isEmpty(msg)) {
                Log.v(TAG, msg);
            }
        }
        if (OUTPUT_LOG) {
            writeLog(TAG, msg);
        }
    }

    public static void w(String TAG, String msg) {
        if (DEBUG) {
            if (!TextUtils.isEmpty(msg)) {
                Log.w(TAG, msg);
            }
        }
        if (OUTPUT_LOG) {
            writeLog(TAG, msg);
        }
    }

    private static synchronized void writeLog(String tag, String msg) {
        // A call that saw OUTPUT_LOG on just before setOutputLog closed the file writes nothing.
        if (sFos == null) {
            return;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String dateString = sdf.format(new Date());
            // Each line holds date and time, tag and message, separated by single spaces and
            // encoded with the default charset.
            sFos.write((dateString + " " + tag + " " + msg + "\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
