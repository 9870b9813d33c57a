package com.talvanor.player.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 转换的常量接口类
 */
public interface TransformConstants {
    /**
     * 转换头的类型
     */
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.SOURCE)
    @interface HeaderType {
        /**
         * HIK头
         */
        int HIK = 0x1;

        /**
         * SDP
         */
        int SDP = 0x2;

        /**
         * 流类没有头
         */
        int STREAM_NO_HEADER = 0x3;

        /**
         * 文件类没有头
         */
        int FILE_NO_HEADER = 0x4;
    }
}
