/*
 * Implements DistributedLock by handing each call to the lock object that RedisCache.getRedisLock
 * returns for the key, so no lock state is kept in this class. lock and tryLock both pass a fixed
 * 15000 ms lease. tryLock without a wait time waits up to 2000 ms. Each method times itself and
 * logs the elapsed milliseconds with the key. Failures are rethrown as RedisTryLockException,
 * except an interrupt during tryLock, which returns false.
 */
package com.valratix.fsframework.extend.lock;

import com.valratix.fsframework.core.utils.LogUtil;
import com.valratix.fsframework.extend.lock.exception.RedisTryLockException;
import com.valratix.fsframework.extend.redis.RedisCache;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis distributed lock implementation.
 * 
 */
public class RedisDistributedLock implements DistributedLock {

	private static final Logger log = LoggerFactory.getLogger(RedisDistributedLock.class);
	/**
	 * Lease in milliseconds given on every acquire, in both lock and tryLock; callers cannot
	 * change it.
	 */
	private static final long DEFAULT_LEASE_TIME = 15000;
	/**
	 * Wait bound in milliseconds used only by the one-argument tryLock.
	 */
	private static final long DEFAULT_WAIT_TIME = 2000;
	/**
	 * Shared failure message for lock and tryLock; its placeholders take the elapsed milliseconds,
	 * then the key.
	 */
	private static final String DEFAULT_ERROR_LOG = "【分布式锁服务】tryLock-获取分布式锁失败！ 耗时 = {} ,lockKey = {}";
	   
	
	/**
	 * Source of the per-key lock objects, set once in the constructor.
	 */
	private RedisCache redisCache; 
 
	public RedisDistributedLock(RedisCache redisCache) { 
		this.redisCache = redisCache;
	}
	 

	@Override
	public void lock(String lockKey) {
		// Start time for the elapsed value written to the success and failure logs.
		long currentTime = System.currentTimeMillis();
		try {
			// Blocks with no wait bound; any failure is logged and rethrown as RedisTryLockException.
			this.redisCache.getRedisLock(lockKey).lock(DEFAULT_LEASE_TIME, TimeUnit.MILLISECONDS);
			LogUtil.info(log, "【分布式锁服务】tryLock-获取到分布式锁成功！ 耗时 = {} ，lockKey = {}", System.currentTimeMillis() - currentTime,
					lockKey);
		} catch (Exception e) {
			LogUtil.error(log, DEFAULT_ERROR_LOG, e, System.currentTimeMillis() - currentTime, lockKey);
			throw new RedisTryLockException(MessageFormat.format("lock error, key={0}", lockKey), e);
		}
	}

	@Override
	public boolean tryLock(String lockKey) {
		// Delegates with a 2000 ms wait, so a held key makes this return false after about two
		// seconds.
		return this.tryLock(lockKey, DEFAULT_WAIT_TIME);
	}

	@Override
	public boolean tryLock(String lockKey, long timeout) {
		boolean isLock = false;
		long currentTime = System.currentTimeMillis();
		try {
			// timeout is the wait in milliseconds, and the lease stays 15000 ms; false means the
			// lock was not obtained within the wait.
			isLock = this.redisCache.getRedisLock(lockKey).tryLock(timeout,DEFAULT_LEASE_TIME, TimeUnit.MILLISECONDS);
			LogUtil.info(log, "【分布式锁服务】tryLock-获取到分布式锁成功！ 耗时 = {} ，lockKey = {}", System.currentTimeMillis() - currentTime,
					lockKey);
		} catch (InterruptedException e) {
	      
			LogUtil.warn(log, DEFAULT_ERROR_LOG, e, System.currentTimeMillis() - currentTime, lockKey);
			// Catching the interrupt clears the thread's flag, so it is set again for callers;
			// isLock stays false and is returned.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			LogUtil.error(log, DEFAULT_ERROR_LOG, e, System.currentTimeMillis() - currentTime, lockKey);
			throw new RedisTryLockException(MessageFormat.format("trylock error, key={0}", lockKey), e);
		}
		// Only the interrupt path reaches here without a value from the lock call; every other
		// failure has already thrown.
		return isLock;
	}

	@Override
	public void unlock(String lockKey) {
		
		long currentTime = System.currentTimeMillis();
		try {
			// Failures are logged and rethrown as RedisTryLockException, never swallowed.
			this.redisCache.getRedisLock(lockKey).unlock();
			LogUtil.info(log, "【分布式锁服务】tryLock-分布式锁解锁成功！ 耗时 = {} ，lockKey = {}", System.currentTimeMillis() - currentTime,
					lockKey);
		} catch (Exception e) {
			 
			LogUtil.error(log, "【分布式锁服务】tryLock-分布式锁解锁失败！ 耗时 = {} ,lockKey = {}", e, System.currentTimeMillis() - currentTime,
					lockKey);
			throw new RedisTryLockException(MessageFormat.format("unlock error, key={0}", lockKey), e);
		}
	}

}
