/*
 * Static wrappers over an SLF4J Logger that use {} placeholders. debug and info check the level
 * before logging, while warn and error forward at once. The Throwable overloads format the text
 * first so the exception is logged with its stack trace.
 */
package com.valratix.fsframework.core.utils;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * 日志工具类
 * 占位符为 {}，与 slf4j 一致
 */
public class LogUtil {

    private LogUtil() {
    }

    public static void debug(Logger log, String format, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(format, args);
        }
    }

    public static void info(Logger log, String format, Object... args) {
        if (log.isInfoEnabled()) {
            log.info(format, args);
        }
    }

    public static void warn(Logger log, String format, Object... args) {
        log.warn(format, args);
    }

    /**
     * 用 args 填充占位符，并打印异常堆栈
     */
    public static void warn(Logger log, String format, Throwable e, Object... args) {
        // The placeholders are filled here so the Throwable goes in as the separate last argument,
        // which SLF4J logs as a stack trace rather than a value.
        log.warn(MessageFormatter.arrayFormat(format, args).getMessage(), e);
    }

    public static void error(Logger log, String format, Object... args) {
        log.error(format, args);
    }

    /**
     * 用 args 填充占位符，并打印异常堆栈
     */
    public static void error(Logger log, String format, Throwable e, Object... args) {
        log.error(MessageFormatter.arrayFormat(format, args).getMessage(), e);
    }
}
