/*
 * Shows how FsMqConfig reads its keys from a Spring Environment. The access key is AES ciphertext,
 * the secret key is a ${...} reference, one delay is overridden and the rest take defaults. The
 * public encrypt helper also serves FsMqBeansTest, and its output is the hex form that
 * FsAESUtil.decryptKey accepts.
 */
package com.valratix.fsframework.extend.aliyun.mq.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.HexUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class FsMqConfigTest {

    /** Hex AES/ECB/PKCS5Padding ciphertext, key = MD5(password), as the shared configuration holds it. */
    public static String encrypt(String plain, String password) throws Exception {
        // The same key derivation as FsAESUtil: the 16-byte MD5 digest of the UTF-8 password,
        // which serves as an AES-128 key for any password.
        byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The ciphertext is returned as a hex string, the form the configuration stores.
        return HexUtil.encodeHexStr(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsResolvesAndDecryptsThroughSpring() throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("fs.aliyun.key.aes.encry.password", "pwd");
        props.put("fs.aliyun.mq.access.key", encrypt("LTAI-access-key-id", "pwd"));
        // The secret key is given as a reference, which must resolve to the value of short.secret.
        props.put("fs.aliyun.mq.secret.key", "${short.secret}");
        props.put("short.secret", "plainSecret");
        // The close delay is overridden as the string "7" and must read back as 7.
        props.put("fs.aliyun.mq.producer.close.delay.time", "7");
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
            ctx.register(FsMqConfig.class);
            ctx.refresh();
            FsMqConfig config = ctx.getBean(FsMqConfig.class);

            assertEquals("LTAI-access-key-id", config.getDecryptedAccessKey());
            assertEquals("plainSecret", config.getDecryptedSecretKey());
            assertEquals(7, config.getProducerCloseDelayTime());
            // Not set in props, so the default of 30 applies.
            assertEquals(30, config.getConsumerRestartDelayTime());
            assertTrue(config.getMqClientDynamicUpdate());
            // The watched keys are the password, access key and secret key property names. The
            // delay property is not among them.
            assertEquals(Set.of("fs.aliyun.key.aes.encry.password", "fs.aliyun.mq.access.key", "fs.aliyun.mq.secret.key"),
                    config.getWatchKeys());

            // After setAccessKeyKey with a literal value, the decrypted key is that literal itself
            // and dynamic update turns off.
            config.setAccessKeyKey("LiteralAccessKey");
            assertEquals("LiteralAccessKey", config.getDecryptedAccessKey());
            assertFalse(config.getMqClientDynamicUpdate());
        }
    }
}
