/*
 * A single shared instance, obtained from millisClock(), whose now() returns
 * System.currentTimeMillis(), wall-clock milliseconds since the epoch.
 */
package com.valratix.fsframework.core.utils;

/**
 * 系统时钟
 */
public class SystemClock {

    private static final SystemClock MILLIS_CLOCK = new SystemClock();

    private SystemClock() {
    }

    /**
     * 毫秒时钟
     */
    public static SystemClock millisClock() {
        return MILLIS_CLOCK;
    }

    /**
     * 当前时间，单位：毫秒
     */
    public long now() {
        return System.currentTimeMillis();
    }
}
