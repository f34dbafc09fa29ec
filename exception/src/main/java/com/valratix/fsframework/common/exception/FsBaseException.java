/*
 * Unchecked base exception that carries an error code, an optional sub-code and a message
 * formatted with MessageFormat. The formatting constructors fill code and msg, and getMessage
 * joins them into one string. The setters return the same instance so calls can be chained, and no
 * stack trace is recorded.
 */
package com.valratix.fsframework.common.exception;

import java.text.MessageFormat;

/**
 * 基类异常
 */
public class FsBaseException extends RuntimeException {
    protected String exType;
    /**
     * 错误消息
     */
    protected String msg;

    /**
     * 错误码
     */
    protected String code;

    /**
     * 子异常错误码
     */
    protected String subCode;

    /**
     * 二参构造器
     *
     * @param errCode      错误码
     * @param msgFormat    错误消息格式化文案
     * @param argumentArray 错误消息格式化参数
     */
    public FsBaseException(String errCode, String msgFormat,
                           Object... argumentArray) {
        // The message is formatted once for the superclass and again for msg; for the format "user
        // {0} missing" with argument 42, both hold "user 42 missing".
        super(MessageFormat.format(msgFormat, argumentArray));
        this.code = errCode;
        this.msg = MessageFormat.format(msgFormat, argumentArray);
    }

    /**
     * 三参构造器
     *
     * @param errCode      错误码
     * @param subCode      子错误码
     * @param msgFormat    错误消息格式化文案
     * @param argumentArray 错误消息格式化参数
     */
    public FsBaseException(String errCode, String subCode, String msgFormat,
                           Object... argumentArray) {
        super(MessageFormat.format(msgFormat, argumentArray));
        this.code = errCode;
        this.subCode = subCode;
        this.msg = MessageFormat.format(msgFormat, argumentArray);
    }

    public FsBaseException() {
        super();
    }

    public FsBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public FsBaseException(Throwable cause) {
        super(cause);
    }

    public FsBaseException(String message) {
        super(message);
    }

    public String getMsg() {
        return msg;
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getExType() {
        return exType;
    }

    public FsBaseException setCode(String code) {
        this.code = code;
        return this;
    }

    /**
     * Reformats msg on this same object rather than creating a new one.
     */
    public FsBaseException newInstance(String msgFormat, Object... argumentArray) {
        this.msg = MessageFormat.format(msgFormat, argumentArray);
        return this;
    }

    /**
     * Skips capturing the stack, so throwing is cheaper but traces come out empty.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public String getMessage() {
        // Uses only code and msg; with code "E01", the example above gives "[E01]user 42 missing".
        return "[" + code + "]" + msg;
    }

    /**
     * Replaces any earlier sub-code rather than adding to it.
     */
    public FsBaseException appendSubCode(String children) {
        this.subCode = children;
        return this;
    }
}
