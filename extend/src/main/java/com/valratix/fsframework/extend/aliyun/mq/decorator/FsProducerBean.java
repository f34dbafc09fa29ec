/*
 * Wraps an ONS Producer and forwards each Producer call to an inner delegate that start() builds.
 * start checks the Spring-injected manager and config and the properties, and rejects properties
 * that carry their own AccessKey or SecretKey. It then creates and starts the delegate from a copy
 * of the properties, with keys from FsMqConfig when dynamic update is on. With dynamic update on,
 * it registers with FsMqInstanceManager, which can swap the delegate through
 * replaceProducerInstance. setProperties must run before start, and the send methods need a
 * started delegate.
 */
package com.valratix.fsframework.extend.aliyun.mq.decorator;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.exception.ONSClientException;
import com.valratix.fsframework.core.utils.LogUtil;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfig;
import com.valratix.fsframework.extend.aliyun.mq.core.FsMqInstanceManager;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 装饰器 模式，代理 Producer 对象
 *
 */
public class FsProducerBean implements Producer {
    
    private static final Logger log = LoggerFactory.getLogger(FsProducerBean.class);

    /**
     * 配置文件
     */
    private Properties properties;

    /**
     * 当前委托的生产者实例
     */
    private volatile Producer producer;

    /**
     * 实例标识
     */
    private String instanceKey;

    /**
     * 实例管理器
     */
    @Autowired
    private FsMqInstanceManager instanceManager;

    /**
     * Mq配置类
     */
    @Autowired
    private FsMqConfig fsMqConfig;

    /**
     * 初始化
     */
    @Override
    public void start() {
        // Failures are logged with instanceKey, which is still null on a first start, and rethrown
        // unchanged.
        try{
            if (null == instanceManager) {
                throw new ONSClientException("FsMqInstanceManager >> 当前 FsProducerBean 对象，未通过 @Bean 注解注册到Spring容器中, 启动失败");
            }

            if (null == fsMqConfig) {
                throw new ONSClientException("FsMqInstanceManager >> 当前 FsProducerBean 对象，未通过 @Bean 注解注册到Spring容器中, 启动失败");
            }

            if (null == this.properties) {
                throw new ONSClientException("FsMqInstanceManager >> properties not set");
            }

            // 先校验凭证
            this.validateCredentials();

            // 再使用最新的凭证 创建生产者
            Properties newProps = updatePropertiesWithDecryptedKeys();
            // newProps is a copy, so the decrypted keys reach only the delegate; the original
            // properties are what get registered.
            this.producer = ONSFactory.createProducer(newProps);
            
            this.producer.start();

            // 注册实例
            instanceKey = generateInstanceKey(properties);
            // Only registered instances can have their delegate swapped by the manager;
            // instanceKey is set on every successful start regardless.
            if (instanceManager != null && fsMqConfig != null && fsMqConfig.getMqClientDynamicUpdate()) {
                instanceManager.registerProducer(instanceKey, this, properties);
            }

            LogUtil.info(log, "FsMqInstanceManager >> FsProducerBean启动完成: {}", instanceKey);

        } catch (Exception e) {
            LogUtil.error(log, "FsMqInstanceManager >> FsProducerBean消费者启动异常: {}", e, instanceKey);
            throw e;
        }
    }

    /**
     * 替换生产者实例
     */
    public synchronized Producer replaceProducerInstance(Producer newProducer) {
        // The volatile field makes the new delegate visible to sending threads, and the old one is
        // returned so the caller can shut it down; neither is started or stopped here.
        Producer oldProducer = this.producer;
        this.producer = newProducer;

        LogUtil.info(log, "FsMqInstanceManager >> Producer实例已替换: {}", instanceKey);
        return oldProducer;
    }

    /**
     * 关闭
     */
    @Override
    public void shutdown() {
        // 从实例管理器中移除
        if (instanceManager != null && instanceKey != null) {
            // Also runs when dynamic update was off and nothing was registered.
            instanceManager.unregisterProducer(instanceKey);
        }
        
        // 关闭生产者
        if (this.producer != null) {
            this.producer.shutdown();
        }
        
        LogUtil.info(log, "FsMqInstanceManager >> FsProducerBean已关闭: {}", instanceKey);
    }

    /**
     * 应用关闭时调用
     */
    @PreDestroy
    public void preDestroy() {
        shutdown();
    }

    /**
     * 更新 凭证
     * @param credentialProperties
     */
    @Override
    public void updateCredential(Properties credentialProperties) {
        // Before start the update is dropped without error.
        if(this.producer != null) {
            this.producer.updateCredential(credentialProperties);
        }
    }

    /**
     * 生产消息
     * @param message
     * @return
     */
    @Override
    public SendResult send(Message message) {
        // Before start the delegate is null, so this and the other send methods fail with
        // NullPointerException rather than ONSClientException.
        return this.producer.send(message);
    }

    /**
     * 生产消息 单向
     * @param message
     */
    @Override
    public void sendOneway(Message message) {
        this.producer.sendOneway(message);
    }

    /**
     * 生产消息 异步
     * @param message
     * @param sendCallback
     */
    @Override
    public void sendAsync(Message message, SendCallback sendCallback) {
        this.producer.sendAsync(message, sendCallback);
    }

    /**
     * 设置发送回调执行器
     * @param callbackExecutor
     */
    @Override
    public void setCallbackExecutor(ExecutorService callbackExecutor) {
         // Applies only to the current delegate; a delegate swapped in later does not receive this
         // executor from here.
         this.producer.setCallbackExecutor(callbackExecutor);
    }

    /**
     * 是否启动
     * @return
     */
    @Override
    public boolean isStarted() {
        // Before start, isStarted is false and isClosed is true.
        return this.producer != null && this.producer.isStarted();
    }

    /**
     * 是否关闭
     * @return
     */
    @Override
    public boolean isClosed() {
        return this.producer == null || this.producer.isClosed();
    }

    /**
     * 获取配置
     * @return
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * 设置配置
     * @param properties
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * 使用最新的凭证创建新的Properties
     */
    private Properties updatePropertiesWithDecryptedKeys() {
        // 复制原始配置
        Properties newProps = new Properties();
        // Copying keeps this.properties unchanged; a null decrypted key below makes setProperty
        // throw NullPointerException.
        newProps.putAll(properties);
        
        // 如果需要动态更新，使用配置类获取最新的密钥
        if (fsMqConfig != null && fsMqConfig.getMqClientDynamicUpdate()) {
            // 使用配置类的解密方法获取最新的密码
            String decryptedAccessKey = fsMqConfig.getDecryptedAccessKey();
            String decryptedSecretKey = fsMqConfig.getDecryptedSecretKey();
            
            // 更新属性中的密钥
            newProps.setProperty("AccessKey", decryptedAccessKey);
            newProps.setProperty("SecretKey", decryptedSecretKey);
        }
        
        return newProps;
    }

    /**
     * 校验一下凭证信息
     */
    private void validateCredentials() {
        String accessKey = properties.getProperty("AccessKey");
        String secretKey = properties.getProperty("SecretKey");
        // Passes only when both keys are absent; any value, even an empty one, leads to the
        // exception below.
        if (accessKey == null && secretKey == null) {
            return;
        }
        
        String producerId = properties.getProperty("ProducerId");
        // 如果没有 ProducerId 属性，则尝试获取 GROUP_ID 属性
        if (StringUtils.isBlank(producerId)) {
            producerId = properties.getProperty("GROUP_ID");
        }

        // 否则抛出异常
        String errorMsg = String.format("%s生产者实例启动失败，阿里云ak和sk设置必须为空，系统默认使用统一配置ak/sk配置", producerId);
        LogUtil.error(log, errorMsg);

        throw new ONSClientException(errorMsg);
    }

    /**
     * 生成实例标识
     */
    private String generateInstanceKey(Properties properties) {
        // The key is built from GROUP_ID, then ProducerId, then a fixed placeholder, for example
        // "producer_GID_A_1234567_<millis>", with identity hash and millis separating instances in
        // one group.
        String groupId = properties.getProperty("GROUP_ID");
        // 如果 groupId 为空, 则尝试获取 ProducerId
        if (StringUtils.isBlank(groupId)) {
            groupId = properties.getProperty("ProducerId");
        }
        // 如果 groupId 仍为空, 则使用 UNKNOW_GROUP_ID
        if (StringUtils.isBlank(groupId)) {
            groupId = "UNKNOW_GROUP_ID";
        }
        return "producer_" + groupId + "_" + System.identityHashCode(this) + "_" + System.currentTimeMillis();
    }
}
