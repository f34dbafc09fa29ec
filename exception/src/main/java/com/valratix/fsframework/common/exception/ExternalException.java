/*
 * Carries an error code, optional sub-code and message for an external-interface failure, plus the
 * project id and business type it concerns. Callers build it with a code constructor, then may
 * chain init and newInstance, which both change and return the same object; getMessage shows only
 * code and msg.
 */
package com.valratix.fsframework.common.exception;

import java.io.Serializable;
import java.text.MessageFormat;

import lombok.Getter;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 对外接口异常
 */
@Getter
public class ExternalException extends FsBaseException implements Serializable {

    /**
     * 默认的serialVersionUID
     */
    private static final long serialVersionUID = 4527790761300625166L;
    /** 对应的项目id */
    protected String projectId;

    /** 对应的业务类型 */
    protected String businessType;

    public ExternalException(String code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;

    }

    public ExternalException(String code, String subCode, String msg) {
        super(msg);
        this.code = code;
        this.subCode = subCode;
        this.msg = msg;
    }

    public ExternalException init(String projectId, String businessType) {
        this.projectId = projectId;
        this.businessType = businessType;

        return this;
    }

    /**
     * Overwrites msg on this same object, not a copy; for example newInstance("id {0} missing", 7)
     * sets msg to "id 7 missing".
     */
    public ExternalException newInstance(String msgFormat, Object... args) {
        this.msg = MessageFormat.format(msgFormat, args);
        return this;
    }

    public ExternalException(){
    }

    public ExternalException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExternalException(Throwable cause) {
        super(cause);
    }

    public ExternalException(String message) {
        super(message);
    }

    /**
     * 重写为了只打印 code和msg字段
     */
    public String getMessage() {
        // With code E01 and msg "id 7 missing" this yields "[E01]id 7 missing"; a null code prints
        // as "[null]".
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(code).append("]").append(this.msg);
        return builder.toString();
    }

    public String toString(){
        return ReflectionToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Returning this without calling the superclass skips stack capture, so these exceptions carry
     * no stack frames.
     */
    public Throwable fillInStackTrace() {
        return this;
    }
}
