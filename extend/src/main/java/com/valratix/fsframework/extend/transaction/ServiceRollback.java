package com.valratix.fsframework.extend.transaction;

/**
 * 回滚事务
 */
@FunctionalInterface
public interface ServiceRollback {

    /**
     * 发生异常时决定事务是否回滚
     * @param exception 发生的异常
     * @return true:回滚 false:不会回滚
     */
    boolean noException(Exception exception);
}
