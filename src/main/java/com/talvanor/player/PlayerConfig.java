package com.talvanor.player;

import android.content.Context;

import com.talvanor.player.utils.PlayerLog;

import java.io.File;

/**
 * PlayerConfig类，用于配置播放器的各种参数。
 */
public class PlayerConfig {

    /**
     * 是否启用SDK日志。
     */
    static boolean enableSdkLog;

    /**
     * 是否写入数据。
     */
    static boolean writeData;

    /**
     * 缓存目录路径。
     */
    public static String CACHE_DIRECTORY;

    /**
     * Set only at the end of a successful init. HatPlayer refuses construction until it is true.
     */
    static boolean inited;

    /**
     * 初始化播放器配置。
     * @param context 应用上下文，不能为null。
     * @throws IllegalArgumentException 如果context为null。
     */
    public static void init(Context context) {
        // Repeat calls do nothing, and a later context is ignored.
        if (inited) {
            return;
        }
        if (context == null) {
            throw new IllegalArgumentException("player init context can't be null");
        }
        // 设置缓存目录路径
        // Without shared storage, as when it is unmounted, the app's internal cache is used.
        File cacheDir = context.getApplicationContext().getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getApplicationContext().getCacheDir();
        }
        CACHE_DIRECTORY = cacheDir.getAbsolutePath() + File.separator + "player";
        // 创建缓存目录
        File cacheDirectoryFile = new File(CACHE_DIRECTORY);
        if (!cacheDirectoryFile.exists()) {
            cacheDirectoryFile.mkdirs();
        }
        // inited is set only after the cache directory path is assigned. The result of mkdirs is
        // not checked.
        inited = true;
    }

    /**
     * 启用日志配置。
     * @param enableConsoleLog 是否启用控制台日志。
     * @param enableSdkLog 是否启用SDK日志。
     * @param isOnlyDebug 是否仅在debug模式下生效。
     * @param enableWriteData 是否启用数据写入。
     */
    public static void enableLog(boolean enableConsoleLog, boolean enableSdkLog, boolean isOnlyDebug, boolean enableWriteData) {
        // Independent of init and may be called at any time. Each call overwrites all four
        // settings.
        PlayerLog.setDebug(enableConsoleLog);
        PlayerLog.setOnlyDebug(isOnlyDebug);
        PlayerConfig.enableSdkLog = enableSdkLog;
        PlayerConfig.writeData = enableWriteData;
    }

}
