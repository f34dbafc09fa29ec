/*
 * Callback taking nothing and returning nothing, the form executeNoReturn accepts in place of a
 * Supplier.
 */
package com.valratix.fsframework.extend.lock;

/**
 * 锁的回调接口
 */
@FunctionalInterface
public interface LockServiceHandle {

	void handle();
}
