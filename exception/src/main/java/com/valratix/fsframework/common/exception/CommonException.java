/*
 * Holds one shared FsBaseException for invalid parameters. Callers throw that same instance, so
 * tests compare it by identity.
 */
package com.valratix.fsframework.common.exception;

/**
 * 通用异常定义
 */
public class CommonException {

    /**
     * 参数错误
     */
    public static final FsBaseException INVALID_PARAM_ERROR = new FsBaseException("INVALID_PARAM", "参数错误");

    private CommonException() {
    }
}
