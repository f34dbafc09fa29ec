/*
 * Runs caller-supplied work inside one Spring JDBC transaction opened with a default definition,
 * and commits when the work returns normally. When the work throws any Exception, the private
 * serviceRollback helper asks the supplied ServiceRollback callback whether to roll back or
 * commit, and then the exception is logged and rethrown unchanged. execute returns the supplier's
 * value while executeNoReturn discards the handler's result, and both follow the same path.
 */
package com.valratix.fsframework.extend.transaction;

import com.valratix.fsframework.common.exception.FsBaseException;
import com.valratix.fsframework.core.utils.LogUtil;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DefaultFsTransactionManager implements FsTransactionManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultFsTransactionManager.class);

    /**
     * Must be injected through setTransactionManager before execute or executeNoReturn is called,
     * since both open their transaction through it.
     */
    private DataSourceTransactionManager transactionManager;

    @Override
    public <T> T execute(Supplier<T> serviceHandle, ServiceRollback serviceRollback) {
        // Starts as null so the helper can tell that getTransaction itself failed, and then skip
        // the rollback-or-commit step.
        TransactionStatus transaction = null;
        try {
            transaction = transactionManager.getTransaction(new DefaultTransactionDefinition());
            T result = serviceHandle.get();
            transactionManager.commit(transaction);
            return result;
        } catch (FsBaseException e) {
            // 业务异常，由回滚服务决定回滚或提交
            this.serviceRollback(serviceRollback, transaction, e);
            LogUtil.warn(log, "业务异常-事务发生回滚", e);
            throw e;
        } catch (Exception e) {
            // 未知错误，由回滚服务决定回滚或提交
            this.serviceRollback(serviceRollback, transaction, e);
            LogUtil.error(log, "系统未知错误-事务发生回滚", e);
            throw e;
        }
    }

    @Override
    public void executeNoReturn(ServiceHandle serviceHandle, ServiceRollback serviceRollback) {
        TransactionStatus transaction = null;
        try {
            transaction = transactionManager.getTransaction(new DefaultTransactionDefinition());
            serviceHandle.handle();
            transactionManager.commit(transaction);
        } catch (FsBaseException e) {
            // 业务异常，由回滚服务决定回滚或提交
            this.serviceRollback(serviceRollback, transaction, e);
            LogUtil.warn(log, "业务异常-事务发生回滚", e);
            throw e;
        } catch (Exception e) {
            // 未知错误，由回滚服务决定回滚或提交
            this.serviceRollback(serviceRollback, transaction, e);
            LogUtil.error(log, "系统位置错误-事务发生回滚", e);
            throw e;
        }
    }

    private void serviceRollback(ServiceRollback serviceRollback, TransactionStatus transaction, Exception ex) {
        if (transaction == null) {
            return;
        }
        boolean isRollback = true;
        try {
            // A true result rolls back and false commits; for example, a callback returning false
            // for a business exception keeps the work already written.
            isRollback = serviceRollback.noException(ex);
        } catch (Exception e) {
            // If the callback throws, the transaction is rolled back and the callback's exception
            // is only logged, so the original exception is still the one rethrown.
            isRollback = true;
            LogUtil.error(log, "业务回滚逻辑异常-事务发生回滚", e);
        } finally {
            if (isRollback) {
                transactionManager.rollback(transaction);
            } else {
                transactionManager.commit(transaction);
            }
        }
    }

    public void setTransactionManager(DataSourceTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }
}
