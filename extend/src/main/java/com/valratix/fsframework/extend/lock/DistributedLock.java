package com.valratix.fsframework.extend.lock;

/**
 * 分布式锁接口
 * 
 */
public interface DistributedLock {

	/**
	 * 加分布式锁
	 * 
	 * @param lockKey
	 */
	void lock(String lockKey);

	/**
	 * 获取分布式锁
	 * 
	 * @param lockKey
	 * @return
	 */
	boolean tryLock(String lockKey);

	/**
	 * Waits up to waitTime for the lock; the Redis implementation reads it as milliseconds.
	 */
	boolean tryLock(String lockKey, long waitTime);

	/**
	 * 解分布式锁
	 * 
	 * @param lockKey
	 */
	void unlock(String lockKey);
}
