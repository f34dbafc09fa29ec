/*
 * Internal counterpart of the external exception, holding the same code, sub-code, message,
 * project id and business type fields with identical construction and chaining. The init and
 * newInstance calls update the instance they are called on and return it. Messages render as
 * "[code]msg", and the stack trace is never filled.
 */
package com.valratix.fsframework.common.exception;

import java.io.Serializable;
import java.text.MessageFormat;

import lombok.Getter;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Getter
public class FsInternalException extends FsBaseException implements Serializable {

    /**
     * 默认的serialVersionUID
     */
    private static final long     serialVersionUID = 3261789918591069676L;
    /** 对应的项目id */
    protected String              projectId;

    /** 对应的业务类型 */
    protected String              businessType;


    public FsInternalException(String code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    /**
     * Stores msg both in the superclass message and in the msg field, since getMessage reads only
     * the field.
     */
    public FsInternalException(String code, String subCode, String msg) {
        super(msg);
        this.code = code;
        this.subCode = subCode;
        this.msg = msg;
    }

    public FsInternalException init(String projectId, String businessType) {
        this.projectId = projectId;
        this.businessType = businessType;

        return this;
    }

    /**
     * MessageFormat replaces {0}, {1} and so on with args in order; the result replaces any
     * earlier msg.
     */
    public FsInternalException newInstance(String msgFormat, Object... args) {
        this.msg = MessageFormat.format(msgFormat, args);
        return this;
    }

    /**
     * This and the three constructors below set neither code nor msg in this class, yet getMessage
     * prints only those two fields.
     */
    public FsInternalException(){
    }

    public FsInternalException(String message, Throwable cause) {
        super(message, cause);
    }

    public FsInternalException(Throwable cause) {
        super(cause);
    }

    public FsInternalException(String message) {
        super(message);
    }

    /**
     * 重写为了只打印 code和msg字段
     */
    public String getMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(code).append("]").append(this.msg);
        return builder.toString();
    }

    public String toString(){
        return ReflectionToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Skipping the superclass call means no stack frames are recorded when the exception is
     * created.
     */
    public Throwable fillInStackTrace() {
        return this;
    }
}
