/*
 * Wraps a RedissonClient and hands out named Redisson locks. Each call asks the client for the
 * lock object of that key.
 */
package com.valratix.fsframework.extend.redis;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

/**
 * Redis 缓存，基于 Redisson
 */
public class RedisCache {

    private final RedissonClient redissonClient;

    public RedisCache(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * 获取 key 对应的分布式锁
     */
    public RLock getRedisLock(String key) {
        return redissonClient.getLock(key);
    }
}
