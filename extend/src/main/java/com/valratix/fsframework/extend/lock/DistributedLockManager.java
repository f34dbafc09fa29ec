package com.valratix.fsframework.extend.lock;

import java.util.function.Supplier;

/**
 * 分布式锁管理接口
 * 
 */
public interface DistributedLockManager {

	/**
	 * @title 分布式锁lock方式 <br>
	 * @param lockKey
	 * @param lockCallback
	 */
	public <T> T execute(String lockKey, Supplier<T> lockCallback);

	/**
	 * @title trylock方式 <br>
	 * 
	 * @param lockKey
	 * @param waitTime
	 * @param lockCallback
	 */
	public <T> T execute(String lockKey, long waitTime, Supplier<T> lockCallback);

	/**
	 * @param lockKey
	 * @param waitTime
	 * @param leaseTime
	 * @param lockCallback
	 */
	public <T> T execute(String lockKey, long waitTime, long leaseTime, Supplier<T> lockCallback);

	/**
	 * @title 分布式锁lock方式 <br>
	 * @param lockKey
	 * @param lockCallback
	 */
	public void executeNoReturn(String lockKey, LockServiceHandle lockCallback);

	/**
	 * @title trylock方式 <br>
	 * 
	 * @param lockKey
	 * @param waitTime
	 * @param lockCallback
	 */
	public void executeNoReturn(String lockKey, long waitTime, LockServiceHandle lockCallback);

	/**
	 * @param lockKey
	 * @param waitTime
	 * @param leaseTime
	 * @param lockCallback
	 */
	public void executeNoReturn(String lockKey, long waitTime, long leaseTime, LockServiceHandle lockCallback);

}
