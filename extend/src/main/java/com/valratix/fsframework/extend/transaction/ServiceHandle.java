package com.valratix.fsframework.extend.transaction;

/**
 * 事务服务
 */
@FunctionalInterface
public interface ServiceHandle {

    /**
     * 事务服务
     * @return
     */
    Object handle();
}
