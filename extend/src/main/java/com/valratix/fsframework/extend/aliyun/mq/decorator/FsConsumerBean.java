/*
 * Wraps an ONS Consumer and forwards each Consumer call to an inner delegate that start() builds.
 * start checks that the Spring-injected manager and config are present and that properties and the
 * subscription table were set, and rejects properties that carry their own AccessKey or SecretKey.
 * It then creates the delegate from a copy of the properties, with keys from FsMqConfig when
 * dynamic update is on, adds every table subscription and starts it. With dynamic update on, it
 * registers itself with FsMqInstanceManager, which can later swap the delegate and table through
 * replaceConsumerInstance. setProperties and setSubscriptionTable must run before start.
 */
package com.valratix.fsframework.extend.aliyun.mq.decorator;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ExpressionType;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.MessageSelector;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.aliyun.openservices.ons.api.bean.SubscriptionExt;
import com.aliyun.openservices.ons.api.exception.ONSClientException;
import com.valratix.fsframework.core.utils.LogUtil;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfig;
import com.valratix.fsframework.extend.aliyun.mq.core.FsMqInstanceManager;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 代理 Consumer 对象
 */
public class FsConsumerBean implements Consumer {
    
    private static final Logger log = LoggerFactory.getLogger(FsConsumerBean.class);
    

    /**
     * 配置文件
     */
    private Properties properties;

    /**
     * 订阅映射
     */
    private Map<Subscription, MessageListener> subscriptionTable;

    /**
     * 当前委托的消费者实例
     */
    private Consumer consumer;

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
     * mq 配置
     */
    @Autowired
    private FsMqConfig fsMqConfig;

    /**
     * 初始化
     */
    @Override
    public void start() {
        // Any failure below is logged with instanceKey and rethrown unchanged; on a first start
        // that fails before the key is generated, the logged key is null.
        try{
            // These two fields are filled only by @Autowired injection, so a null means the object
            // was created without Spring wiring.
            if (null == instanceManager) {
                throw new ONSClientException("FsMqInstanceManager >> 当前 FsConsumerBean 对象，未通过 @Bean 注解注册到Spring容器中, 启动失败");
            }

            if (null == fsMqConfig) {
                throw new ONSClientException("FsMqInstanceManager >> 当前 FsConsumerBean 对象，未通过 @Bean 注解注册到Spring容器中, 启动失败");
            }

            if (null == this.properties) {
                throw new ONSClientException("FsMqInstanceManager >> properties not set");
            }

            if (null == this.subscriptionTable) {
                throw new ONSClientException("FsMqInstanceManager >> subscriptionTable not set");
            }

            // 先校验凭证
            this.validateCredentials();

            // 再使用最新的凭证 创建消费者
            Properties newProps = updatePropertiesWithDecryptedKeys();
            // newProps is a copy, so decrypted keys reach only the delegate; the unmodified
            // this.properties is what gets registered with the manager below.
            this.consumer = ONSFactory.createConsumer(newProps);

            // 订阅topic 后启动
            subscribeTopics();
            // Subscriptions are added before the delegate starts; subscribeTopics goes through
            // this.subscribe, which requires the consumer just created above.
            this.consumer.start();

            // 注册实例
            instanceKey = generateInstanceKey(properties);
            // Registration happens only with dynamic update on, but instanceKey is set on every
            // successful start either way.
            if (instanceManager != null && fsMqConfig != null && fsMqConfig.getMqClientDynamicUpdate()) {
                instanceManager.registerConsumer(instanceKey, this, properties, subscriptionTable);
            }

            LogUtil.info(log, "FsMqInstanceManager >> FsConsumerBean启动完成: {}", instanceKey);

        } catch (Exception e) {
            LogUtil.error(log, "FsMqInstanceManager >> FsConsumerBean启动异常: {}", e, instanceKey);
            throw e;
        }
    }

    /**
     * 替换消费者实例
     */
    public synchronized void replaceConsumerInstance(Consumer newConsumer,Map<Subscription, MessageListener> subscriptionTable) {

        // 替换消费者实例
        this.consumer = newConsumer;
        // 替换订阅信息
        this.subscriptionTable = subscriptionTable;
        
        // The previous delegate is neither shut down nor returned, and the new one is not started
        // here, so the caller owns both lifecycles.
        LogUtil.info(log, "Consumer实例已替换: {}", instanceKey);
    }
    
    /**
     * 关闭
     */
    @Override
    public void shutdown() {
        // 从实例管理器中移除
        if (instanceManager != null && instanceKey != null) {
            // Runs whenever start succeeded, including when dynamic update was off and nothing was
            // registered.
            instanceManager.unregisterConsumer(instanceKey);
        }
        
        // 关闭消费者
        if (this.consumer != null) {
            // Closes whichever delegate is current, which after a replacement is the new one.
            this.consumer.shutdown();
        }
        
        LogUtil.info(log, "FsConsumerBean已关闭: {}", instanceKey);
    }

    /**
     * 应用关闭时调用
     */
    @PreDestroy
    public void preDestroy() {
        // Lets container shutdown take the same unregister-then-close path as an explicit shutdown
        // call.
        shutdown();
    }

    /**
     * 更新 凭证
     * @param credentialProperties
     */
    @Override
    public void updateCredential(Properties credentialProperties) {
        // Before start there is no delegate, and the update is dropped without error.
        if(consumer != null) {
            this.consumer.updateCredential(credentialProperties);
        }
    }

    /**
     * 订阅
     * @param topic
     * @param subExpression
     * @param listener
     */
    @Override
    public void subscribe(String topic, String subExpression, MessageListener listener) {
        // Before start there is no delegate to subscribe on, so this fails fast instead of queuing
        // the subscription.
        if (null != this.consumer) {
            this.consumer.subscribe(topic, subExpression, listener);
        } else {
            throw new ONSClientException("subscribe must be called after consumerBean started");
        }
    }

    /**
     * 订阅
     * @param topic
     * @param selector
     * @param listener
     */
    @Override
    public void subscribe(String topic, MessageSelector selector, MessageListener listener) {
        if (null != this.consumer) {
            this.consumer.subscribe(topic, selector, listener);
        } else {
            throw new ONSClientException("subscribe must be called after consumerBean started");
        }
    }

    /**
     * 取消订阅
     * @param topic
     */
    @Override
    public void unsubscribe(String topic) {
        if (null != this.consumer) {
            this.consumer.unsubscribe(topic);
        }else {
            throw new ONSClientException("unsubscribe must be called after consumerBean started");
        }
    }

    /**
     * 是否启动
     * @return
     */
    @Override
    public boolean isStarted() {
        // Before start, isStarted is false and isClosed below is true.
        return this.consumer != null && this.consumer.isStarted();
    }

    /**
     * 是否关闭
     * @return
     */
    @Override
    public boolean isClosed() {
        return this.consumer == null || this.consumer.isClosed();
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
     * 获取订阅信息
     * @return
     */
    public Map<Subscription, MessageListener> getSubscriptionTable() {
        return this.subscriptionTable;
    }

    /**
     * 设置订阅信息
     * @param subscriptionTable
     */
    public void setSubscriptionTable(Map<Subscription, MessageListener> subscriptionTable) {
        this.subscriptionTable = subscriptionTable;
    }

    /**
     * 订阅topic
     */
    private void subscribeTopics() {
        // 遍历订阅表，添加订阅关系
        for (Iterator<Map.Entry<Subscription, MessageListener>> it = this.subscriptionTable.entrySet().iterator(); it.hasNext(); ) {
            // Each entry takes one of two paths: if the delegate's runtime class is the notify
            // ConsumerImpl and the key is a SubscriptionExt, subscribeNotify is called by
            // reflection so the persistence flag is passed; otherwise the Subscription type
            // chooses a tag or SQL92 subscription.
            Map.Entry<Subscription, MessageListener> next = it.next();
            // 处理支持订阅传播属性的消息属性的SDK
            if ("com.aliyun.openservices.ons.api.impl.notify.ConsumerImpl".equals(this.consumer.getClass().getCanonicalName()) && next.getKey() instanceof SubscriptionExt) {
                SubscriptionExt subscription = (SubscriptionExt)next.getKey();
                // getMethods lists public methods, inherited ones included; the first one named
                // subscribeNotify is invoked, and if none exists the entry gets no subscription.
                Method[] methods = this.consumer.getClass().getMethods();
                for (Method method : methods) {
                    if ("subscribeNotify".equals(method.getName())) {
                        // 订阅时，同时设置订阅属性
                        try {
                            // Arguments are topic, expression, persistence flag and listener; any
                            // invocation failure, such as a parameter mismatch, is wrapped in
                            // ONSClientException and aborts start.
                            method.invoke(this.consumer, subscription.getTopic(), subscription.getExpression(), subscription.isPersistence(), next.getValue());
                            // 调用成功，则break循环
                            break;
                        } catch (Exception e) {
                            throw new ONSClientException("subscribeNotify invoke exception", e);
                        }
                    }
                }
            } else {
                Subscription subscription = next.getKey();
                // A null type or "TAG" means a tag expression; "SQL92" is wrapped by
                // MessageSelector.bySql; any other value, for example "XYZ", throws.
                if (subscription.getType() != null && !ExpressionType.TAG.name().equals(subscription.getType())) {
                    // 非消息标签订阅时，仅支持 SQL92 表达式
                    if (ExpressionType.SQL92.name().equals(subscription.getType())) {
                        this.subscribe(subscription.getTopic(), MessageSelector.bySql(subscription.getExpression()), next.getValue());
                    } else {
                        throw new ONSClientException(String.format("Expression type %s is unknown!", subscription.getType()));
                    }
                } else {
                    this.subscribe(subscription.getTopic(), subscription.getExpression(), next.getValue());
                }
            }
        }
    }
    
    /**
     * 使用最新的凭证创建新的Properties
     */
    private Properties updatePropertiesWithDecryptedKeys() {
        // 复制原始配置
        Properties newProps = new Properties();
        // Copying keeps this.properties free of the decrypted keys set below.
        newProps.putAll(properties);
        
        // 如果需要动态更新，使用配置类获取最新的密钥
        if (fsMqConfig != null && fsMqConfig.getMqClientDynamicUpdate()) {
            // 使用配置类的解密方法获取最新的密码
            String decryptedAccessKey = fsMqConfig.getDecryptedAccessKey();
            String decryptedSecretKey = fsMqConfig.getDecryptedSecretKey();
            
            // 更新属性中的密钥
            newProps.setProperty("AccessKey", decryptedAccessKey);
            // Properties rejects null values, so a null decrypted key makes setProperty throw
            // NullPointerException and start fails.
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
        // Passes only when both keys are absent. If either is set, even to an empty string,
        // execution falls through to the exception; for example AccessKey set with SecretKey
        // missing fails.
        if (accessKey == null && secretKey == null) {
            return;
        }
        
        String consumerId = properties.getProperty("ConsumerId");
        // 如果没有 ConsumerId 属性，则尝试获取 GROUP_ID 属性
        if (StringUtils.isBlank(consumerId)) {
            // The id is used only to label the error message and may still be null.
            consumerId = properties.getProperty("GROUP_ID");
        }

        // 否则抛出异常
        String errorMsg = String.format("%s消费者实例启动失败，阿里云ak和sk设置必须为空，系统默认使用统一配置ak/sk配置", consumerId);
        LogUtil.error(log, errorMsg);

        throw new ONSClientException(errorMsg);
    }

    /**
     * 生成实例标识
     */
    private String generateInstanceKey(Properties properties) {
        // The key is built from GROUP_ID, then ConsumerId, then a fixed placeholder. Identity hash
        // and current millis separate instances in one group: GROUP_ID "GID_A" gives something
        // like "consumer_GID_A_1234567_<millis>".
        String groupId = properties.getProperty("GROUP_ID");
        // 如果 groupId 为空, 则尝试获取 ConsumerId
        if (StringUtils.isBlank(groupId)) {
            groupId = properties.getProperty("ConsumerId");
        }
        // 如果 groupId 仍为空, 则使用 UNKNOW_GROUP_ID
        if (StringUtils.isBlank(groupId)) {
            groupId = "UNKNOW_GROUP_ID";
        }
        return "consumer_" + groupId + "_" + System.identityHashCode(this) + "_" + System.currentTimeMillis();
    }
}
