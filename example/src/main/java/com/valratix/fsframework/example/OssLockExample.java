/*
 * Holds a Redis lock on a fixed key while it writes a temp text file, uploads it to object
 * storage, prints a signed GET URL, downloads the object into a second temp file and prints its
 * text. The lock comes from a Redisson client wrapped first in RedisCache and then in
 * RedisDistributedLock. A per-instance OSS client does the file work. The finally block releases
 * the lock and then shuts down both clients, whether or not the body succeeded.
 */
package com.valratix.fsframework.example;

import com.valratix.fsframework.extend.aliyun.oss.AliyunOssNonsingletonUtil;
import com.valratix.fsframework.extend.lock.RedisDistributedLock;
import com.valratix.fsframework.extend.redis.RedisCache;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * Under a Redis lock, uploads a text file to OSS, prints its signed GET URL, downloads it back and
 * prints its text. Settings: -Doss.endpoint (default http://127.0.0.1:9000, the OSS stand-in) and
 * -Dredis.address (default redis://127.0.0.1:6379).
 */
public class OssLockExample {

    public static void main(String[] args) throws Exception {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        RedissonClient redisson = Redisson.create(config);
        RedisDistributedLock lock = new RedisDistributedLock(new RedisCache(redisson));
        AliyunOssNonsingletonUtil oss = new AliyunOssNonsingletonUtil(
                System.getProperty("oss.endpoint", "http://127.0.0.1:9000"), "example-bucket", "ak", "sk");
        String lockKey = "example:oss:notes";
        try {
            lock.lock(lockKey);
            Path local = Files.createTempFile("notes", ".txt");
            Files.writeString(local, "hello from fsframework", StandardCharsets.UTF_8);
            oss.uploadFile("example/notes", local.toString());
            // uploadFile stores a file as folder/filename, so the object name is rebuilt from the
            // folder and the temp file's own name. AliyunOssUtilTest downloads uploads by the same
            // form.
            String objectName = "example/notes/" + local.getFileName();
            // The signed GET URL stays valid for 300 seconds.
            System.out.println("signed URL: " + oss.getExpireUrl(objectName, 300));
            Path back = Files.createTempFile("notes-back", ".txt");
            oss.downloadFile(objectName, back.toFile());
            System.out.println("downloaded: " + Files.readString(back, StandardCharsets.UTF_8));
        } finally {
            // The lock is released before the clients shut down, because unlocking still goes
            // through the Redisson connection.
            lock.unlock(lockKey);
            oss.shutdown();
            redisson.shutdown();
        }
    }
}
