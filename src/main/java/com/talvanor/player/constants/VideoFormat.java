package com.talvanor.player.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 视频封装格式
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface VideoFormat {
    /**
     * PS格式
     */
    int PS = 0;

    /**
     * MP4格式
     */
    int MP4 = 1;
}
