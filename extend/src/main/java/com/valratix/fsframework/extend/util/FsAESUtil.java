/*
 * Decrypts hex AES/ECB ciphertext with a key equal to the MD5 digest of the UTF-8 password, which
 * gives a 16-byte AES-128 key. Bad hex, a wrong password or bad padding all surface as
 * IllegalArgumentException. FsMqConfigTest.encrypt produces input in this form.
 */
package com.valratix.fsframework.extend.util;

import cn.hutool.core.util.HexUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 工具类
 * AES/ECB/PKCS5Padding，密钥为密码 UTF-8 字节的 MD5（AES-128），密文为十六进制
 */
public class FsAESUtil {

    private FsAESUtil() {
    }

    /**
     * 解密十六进制密文，返回 UTF-8 明文
     */
    public static String decryptKey(String cipherHex, String password) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(HexUtil.decodeHex(cipherHex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("AES解密失败", e);
        }
    }
}
