/*
 * Resolves MQ credentials and delay settings through ConfigUtil, using placeholder-style keys and
 * the injected ApplicationContext. Access and secret keys are decrypted with an AES password that
 * is itself read from config. Nothing is cached here: every getter resolves its key again on each
 * call. The class also gives the Apollo listeners the names of the keys to watch, and tells them
 * whether dynamic update is on, which needs both the access-key and secret-key entries to be
 * dynamic according to ConfigUtil. The setters replace the placeholder expressions, not the
 * resolved values.
 */
package com.valratix.fsframework.extend.aliyun.mq.config;

import com.valratix.fsframework.extend.util.ConfigUtil;
import com.valratix.fsframework.extend.util.FsAESUtil;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * MQ统一配置管理类
 * 负责管理所有MQ相关的配置，包括动态配置检测和解密处理
 */
public class FsMqConfig implements ApplicationContextAware {
    
    private static final Logger log = LoggerFactory.getLogger(FsMqConfig.class);
    
    /**
     * Set by Spring through ApplicationContextAware and passed to every ConfigUtil lookup.
     */
    private ApplicationContext applicationContext;
    
    // ==================== 配置Key定义 ====================
    
    /**
     * AES加密密码配置Key
     */
    @NotNull
    private String aesPasswordKey = "${fs.aliyun.key.aes.encry.password}";
    
    /**
     * MQ AccessKey配置Key
     */
    @NotNull
    private String accessKeyKey = "${fs.aliyun.mq.access.key}";
    
    /**
     * MQ SecretKey配置Key
     */
    @NotNull
    private String secretKeyKey = "${fs.aliyun.mq.secret.key}";
    
    /**
     * Producer关闭延迟时间配置Key
     */
    private String producerCloseDelayTime = "${fs.aliyun.mq.producer.close.delay.time:30}";
    
    /**
     * Consumer重启延迟时间配置Key
     */
    private String consumerRestartDelayTime = "${fs.aliyun.mq.consumer.restart.delay.time:30}";

    
    // ==================== 配置获取方法 ====================
    
    /**
     * 获取AES解密密码
     * @return AES解密密码
     */
    public String getAesPassword() {
        return ConfigUtil.getProperty(aesPasswordKey, applicationContext);
    }
    
    /**
     * 获取解密后的AccessKey
     * @return 解密后的AccessKey
     */
    public String getDecryptedAccessKey() {
        String encryptedKey = ConfigUtil.getProperty(accessKeyKey, applicationContext);
        // Resolves both the ciphertext and the AES password on this call, so a changed password is
        // used the next time a key is fetched.
        return decryptAkAndSk(encryptedKey, getAesPassword());
    }
    
    /**
     * 获取解密后的SecretKey
     * @return 解密后的SecretKey
     */
    public String getDecryptedSecretKey() {
        String encryptedKey = ConfigUtil.getProperty(secretKeyKey, applicationContext);
        return decryptAkAndSk(encryptedKey, getAesPassword());
    }
    
    /**
     * 获取Producer关闭延迟时间
     * @return 延迟时间（秒）
     */
    public Integer getProducerCloseDelayTime() {
        // Converted to Integer by ConfigUtil. The value is a number of seconds, per the Javadoc.
        return ConfigUtil.getProperty(producerCloseDelayTime, Integer.class, applicationContext);
    }
    
    /**
     * 获取Consumer重启延迟时间
     * @return 延迟时间（秒）
     */
    public Integer getConsumerRestartDelayTime() {
        return ConfigUtil.getProperty(consumerRestartDelayTime, Integer.class, applicationContext);
    }
    
    // ==================== 动态配置检测方法 ====================
    
    /**
     * 获取需要监听的动态配置Key集合
     * @return 动态配置Key集合
     */
    public Set<String> getWatchKeys() {
        // These names are matched against ConfigChange.getPropertyName() by the listeners. Because
        // it is a HashSet, two keys that map to the same dynamic key count once.
        Set<String> keys = new HashSet<>();
        keys.add(ConfigUtil.getDynamicKey(aesPasswordKey));
        keys.add(ConfigUtil.getDynamicKey(accessKeyKey));
        keys.add(ConfigUtil.getDynamicKey(secretKeyKey));
        return keys;
    }
    
    /**
     * 获取AES密码的动态配置Key
     * @return 动态配置Key
     */
    public String getApolloKeyForAesPassword() {
        return ConfigUtil.getDynamicKey(aesPasswordKey);
    }
    
    /**
     * 获取AccessKey的动态配置Key
     * @return 动态配置Key
     */
    public String getApolloKeyForAccessKey() {
        return ConfigUtil.getDynamicKey(accessKeyKey);
    }
    
    /**
     * 获取SecretKey的动态配置Key
     * @return 动态配置Key
     */
    public String getApolloKeyForSecretKey() {
        return ConfigUtil.getDynamicKey(secretKeyKey);
    }
    
    /**
     * 检测是否启用MQ客户端动态更新
     * 当AK+SK都支持动态配置时，启用动态更新功能
     * @return 是否启用动态更新
     */
    public Boolean getMqClientDynamicUpdate() {
        // Both keys must be dynamic, and && skips the secret-key check when the access key is not.
        // The AES password key plays no part in this decision.
        return ConfigUtil.isDynamicProperty(accessKeyKey) && 
               ConfigUtil.isDynamicProperty(secretKeyKey);
    }
    
    // ==================== 内部工具方法 ====================
    
    /**
     * 解密AccessKey和SecretKey
     * @param ciphertext 密文
     * @param pwd 解密密码
     * @return 明文
     */
    private String decryptAkAndSk(String ciphertext, String pwd) {
        // StringUtils.length gives 0 for null, so null and any value under 32 characters are
        // returned unchanged as plaintext. For example, a 20-character key is passed through,
        // while a 44-character one goes to FsAESUtil.
        if (StringUtils.length(ciphertext) < 32) {
            return ciphertext;
        }
        return FsAESUtil.decryptKey(ciphertext, pwd);
    }
    
    // ==================== Spring相关方法 ====================
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
    
    // ==================== 配置Key Setter方法 ====================
    
    public void setAesPasswordKey(String aesPasswordKey) {
        // The replacement must be a placeholder expression in the same form as the default,
        // because it is handed to ConfigUtil as a key.
        this.aesPasswordKey = aesPasswordKey;
    }
    
    public void setAccessKeyKey(String accessKeyKey) {
        this.accessKeyKey = accessKeyKey;
    }
    
    public void setSecretKeyKey(String secretKeyKey) {
        this.secretKeyKey = secretKeyKey;
    }
    
    public void setProducerCloseDelayTime(String producerCloseDelayTime) {
        this.producerCloseDelayTime = producerCloseDelayTime;
    }
    
    public void setConsumerRestartDelayTime(String consumerRestartDelayTime) {
        this.consumerRestartDelayTime = consumerRestartDelayTime;
    }
}
