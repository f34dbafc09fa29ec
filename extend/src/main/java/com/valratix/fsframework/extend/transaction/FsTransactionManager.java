package com.valratix.fsframework.extend.transaction;

import java.util.function.Supplier;

/**
 * The handler's exception is rethrown after the callback decides; a true result from the callback
 * means rollback.
 */
public interface FsTransactionManager {

    /**
     * FS框架扩展事务服务，可根据情况进行-回滚/不回滚
     * 如果事务回滚服务抛出异常，事务将回滚
     * @param serviceHandle
     * @param serviceRollback
     */
    <T> T execute(Supplier<T> serviceHandle, ServiceRollback serviceRollback);

    /**
     * FS框架扩展事务服务，可根据情况进行-回滚/不回滚
     * 如果事务回滚服务抛出异常，事务将回滚
     * @param serviceHandle
     * @param serviceRollback
     */
    void executeNoReturn(ServiceHandle serviceHandle, ServiceRollback serviceRollback);
}
