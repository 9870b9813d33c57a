package com.talvanor.player.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 流类型的定义
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface StreamType {
    /**
     * HTTP流
     */
    int HTTP = 0;

    /**
     * 私有协议流
     */
    int PRIVATE = 1;

    /**
     * RTSP流
     */
    int RTSP = 2;

    /**
     * 本地文件
     */
    int LOCAL_FILE = 3;
}
