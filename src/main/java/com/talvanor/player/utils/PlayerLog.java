package com.talvanor.player.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlayerLog {

    private static boolean DEBUG;

    private static boolean FREQUENTLY = false;

    private static boolean OUTPUT_LOG = false;

    private static FileOutputStream sFos;

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    public static void setOnlyDebug(boolean debug) {
        FREQUENTLY = debug;
    }

    public static void setOutputLog(boolean isOutput, String filePath) {
        OUTPUT_LOG = isOutput;
        try {
            sFos = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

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

    private static void writeLog(String tag, String msg) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String dateString = sdf.format(new Date());
            sFos.write((dateString + " " + tag + " " + msg + "\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
