/*
 * Tests RedisDistributedLock against a real Redis: exclusion between threads for tryLock and lock,
 * the exception for unlocking a free key, and message formatting of the lock exceptions. Keys
 * carry System.nanoTime so runs do not see each other's locks.
 */
package com.valratix.fsframework.extend.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valratix.fsframework.extend.lock.exception.LockException;
import com.valratix.fsframework.extend.lock.exception.RedisTryLockException;
import com.valratix.fsframework.extend.lock.exception.ZookeeperLockException;
import com.valratix.fsframework.extend.redis.RedisCache;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * Needs a Redis server on 127.0.0.1:6379.
 */
class RedisDistributedLockTest {

    private static RedissonClient redisson;
    private static DistributedLock lock;

    @BeforeAll
    static void connect() {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        redisson = Redisson.create(config);
        // The lock reaches Redis through RedisCache wrapping the Redisson client.
        lock = new RedisDistributedLock(new RedisCache(redisson));
    }

    @AfterAll
    static void close() {
        redisson.shutdown();
    }

    /**
     * The attempt runs on a pool thread, so it comes from another thread than the holder; a
     * success is released at once so it blocks no later step.
     */
    private static boolean tryLockFromOtherThread(String key) {
        return CompletableFuture.supplyAsync(() -> {
            boolean got = lock.tryLock(key, 200);
            if (got) {
                lock.unlock(key);
            }
            return got;
        }).join();
    }

    @Test
    void secondHolderWaitsUntilUnlock() {
        String key = "fs-test-lock-" + System.nanoTime();
        // The main thread holds the key, so the other thread's attempt with a 200 wait must fail
        // until unlock.
        assertTrue(lock.tryLock(key));
        assertFalse(tryLockFromOtherThread(key));
        lock.unlock(key);
        assertTrue(tryLockFromOtherThread(key));

        // The blocking lock is expected to exclude others just as tryLock does.
        lock.lock(key);
        assertFalse(tryLockFromOtherThread(key));
        lock.unlock(key);
    }

    @Test
    void unlockNotHeldBecomesLockException() {
        // Unlocking a key no one holds is expected to throw RedisTryLockException.
        assertThrows(RedisTryLockException.class, () -> lock.unlock("fs-test-free-" + System.nanoTime()));
    }

    @Test
    void lockExceptionsFormatWithStringFormat() {
        // Arguments go through String.format: "key %s wait %dms" with k1 and 200 gives "key k1
        // wait 200ms".
        LockException redis = new RedisTryLockException("key %s wait %dms", "k1", 200);
        assertEquals("key k1 wait 200ms", redis.getMessage());
        assertEquals("zk /a", new ZookeeperLockException("zk %s", "/a").getMessage());
        // Without arguments the message is kept as given, so %s is not replaced.
        assertEquals("plain %s", new ZookeeperLockException("plain %s").getMessage());
    }
}
