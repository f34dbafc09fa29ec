/*
 * Keeps registries of producer and consumer wrapper beans, keyed by instance key and each paired
 * with a copy of its starting properties, so that every registered instance can be rebuilt with
 * freshly decrypted access keys. Producers are swapped at once: a new producer is created and
 * started, handed to the bean, and the instance it replaced is shut down later on a shared
 * scheduler. Consumers are rebuilt on that same scheduler after a random delay of at least one
 * second, with the saved subscription table passed back to the bean. setFsMqConfig must run before
 * any update, because both the keys and the delays come from that config.
 */
package com.valratix.fsframework.extend.aliyun.mq.core;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.valratix.fsframework.core.utils.LogUtil;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfig;
import com.valratix.fsframework.extend.aliyun.mq.decorator.FsConsumerBean;
import com.valratix.fsframework.extend.aliyun.mq.decorator.FsProducerBean;

import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ实例管理器
 * 负责管理Producer和Consumer实例的创建、替换和重启
 */
public class FsMqInstanceManager {

    private static final Logger log = LoggerFactory.getLogger(FsMqInstanceManager.class);

    /**
     * Producer实例注册表
     */
    private final ConcurrentHashMap<String, ProducerInstanceInfo> producerRegistry = new ConcurrentHashMap<>();

    /**
     * Consumer实例注册表
     */
    private final ConcurrentHashMap<String, ConsumerInstanceInfo> consumerRegistry = new ConcurrentHashMap<>();

    /**
     * 定时任务执行器
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(4);

    /**
     * 随机数生成器，用于Consumer重启延迟
     */
    private final Random random = new Random();

    /**
     * MQ配置
     */
    private FsMqConfig fsMqConfig;

    /**
     * 注册Producer实例
     *
     * @param instanceKey Producer实例key
     * @param producerBean Producer Bean对象
     * @param originalProperties 原始配置
     */
    public void registerProducer(String instanceKey, FsProducerBean producerBean, Properties originalProperties) {
        // The info stores its own copy of the properties, so later edits to the caller's
        // Properties do not change what a rebuild starts from; registering the same key again
        // replaces the earlier entry.
        ProducerInstanceInfo info = new ProducerInstanceInfo(producerBean, originalProperties);
        producerRegistry.put(instanceKey, info);
        LogUtil.info(log, "FsMqInstanceManager >> 注册Producer实例: {}", instanceKey);
    }

    /**
     * 注册Consumer实例
     *
     * @param instanceKey Consumer实例key
     * @param consumerBean Consumer Bean对象
     * @param originalProperties 原始配置
     * @param subscriptionTable 订阅表
     */
    public void registerConsumer(String instanceKey, FsConsumerBean consumerBean, Properties originalProperties,
                               Map<Subscription, MessageListener> subscriptionTable) {
        ConsumerInstanceInfo info = new ConsumerInstanceInfo(consumerBean, originalProperties, subscriptionTable);
        consumerRegistry.put(instanceKey, info);
        LogUtil.info(log, "FsMqInstanceManager >> 注册Consumer实例: {}", instanceKey);
    }

    /**
     * 注销Producer实例
     *
     * @param instanceKey Producer实例key
     */
    public void unregisterProducer(String instanceKey) {
        // Only the registry entry is dropped; nothing here shuts the producer down, and removing
        // an unknown key does nothing.
        producerRegistry.remove(instanceKey);
        LogUtil.info(log, "FsMqInstanceManager >> 注销Producer实例: {}", instanceKey);
    }

    /**
     * 注销Consumer实例
     *
     * @param instanceKey Consumer实例key
     */
    public void unregisterConsumer(String instanceKey) {
        consumerRegistry.remove(instanceKey);
        LogUtil.info(log, "FsMqInstanceManager >> 注销Consumer实例: {}", instanceKey);
    }

    /**
     * 更新所有Producer实例
     */
    public void updateAllProducers() {
        LogUtil.info(log, "FsMqInstanceManager >> 开始更新所有Producer实例，共{}个", producerRegistry.size());

        // Iterating a ConcurrentHashMap is weakly consistent: entries added or removed during the
        // loop may or may not be visited, and no ConcurrentModificationException is thrown.
        for (Map.Entry<String, ProducerInstanceInfo> entry : producerRegistry.entrySet()) {
            String instanceKey = entry.getKey();
            ProducerInstanceInfo info = entry.getValue();

            // Each failure is logged and the loop moves on, so one broken instance does not stop
            // the others from getting the new keys.
            try {
                updateProducerInstance(instanceKey, info);
            } catch (Exception e) {
                LogUtil.error(log, "FsMqInstanceManager >> 更新Producer实例失败: {}", e, instanceKey);
            }
        }
    }

    /**
     * 更新所有Consumer实例
     */
    public void updateAllConsumers() {
        LogUtil.info(log, "FsMqInstanceManager >> 开始更新所有Consumer实例，共{}个", consumerRegistry.size());

        // This loop only schedules restarts, so it returns before any consumer has actually been
        // rebuilt.
        for (Map.Entry<String, ConsumerInstanceInfo> entry : consumerRegistry.entrySet()) {
            String instanceKey = entry.getKey();
            ConsumerInstanceInfo info = entry.getValue();

            // Only failures in reading the config or scheduling reach the catch below; errors
            // during the restart itself are logged inside the scheduled task.
            try {
                updateConsumerInstance(instanceKey, info);
            } catch (Exception e) {
                LogUtil.error(log, "FsMqInstanceManager >> 更新Consumer实例失败: {}", e, instanceKey);
            }
        }
    }

    /**
     * 更新Producer实例
     */
    private void updateProducerInstance(String instanceKey, ProducerInstanceInfo info) {
        FsProducerBean producerBean = info.getProducerBean();

        // 使用更新后的配置创建新的Producer实例
        Properties newProperties = updateProperties(info.getOriginalProperties());
        // The new producer is started before the swap, so the bean is only ever given a started
        // instance; if creation or start throws, the bean keeps its old producer.
        Producer newProducerImpl = ONSFactory.createProducer(newProperties);
        newProducerImpl.start();

        // 替换Producer实例
        Producer oldProducerImpl = producerBean.replaceProducerInstance(newProducerImpl);

        // 延迟关闭旧实例
        if (oldProducerImpl != null) {
            // The old producer stays open for this many seconds, so sends that already took the
            // old reference have time to finish; a value of zero or less closes it almost at once.
            int delayTime = fsMqConfig.getProducerCloseDelayTime();
            executorService.schedule(() -> {
                try {
                    oldProducerImpl.shutdown();
                    LogUtil.info(log, "FsMqInstanceManager >> 延迟关闭旧Producer实例: {}", instanceKey);
                } catch (Exception e) {
                    LogUtil.error(log, "FsMqInstanceManager >> 关闭旧Producer实例失败: {}", e, instanceKey);
                }
            }, delayTime, TimeUnit.SECONDS);
        }

        LogUtil.info(log, "FsMqInstanceManager >> Producer实例更新完成: {}", instanceKey);
    }

    /**
     * 更新Consumer实例
     */
    private void updateConsumerInstance(String instanceKey, ConsumerInstanceInfo info) {
        // 生成随机延迟时间（1到consumerRestartDelayTime秒，至少1秒）
        int maxDelay = fsMqConfig.getConsumerRestartDelayTime();
        // With consumerRestartDelayTime 10, nextInt(10) yields 0 to 9 and the delay is 1 to 10
        // seconds; with 0 or a negative value, Math.max gives 1, nextInt(1) is 0, and the delay is
        // exactly 1 second. The random spread staggers the restarts.
        int randomDelay = 1 + random.nextInt(Math.max(1, maxDelay));

        executorService.schedule(() -> {
            try {
                FsConsumerBean consumerBean = info.getConsumerBean();

                // 创建新的Consumer实例
                // It is built before the old one is shut down, so a key that can't be decrypted
                // leaves the old consumer running and registered for the next change.
                Properties newProperties = updateProperties(info.getOriginalProperties());
                Consumer newConsumerImpl = ONSFactory.createConsumer(newProperties);

                // 关闭旧的consumer
                consumerBean.shutdown();

                // 替换consumer实例
                consumerBean.replaceConsumerInstance(newConsumerImpl, info.getSubscriptionTable());
                // Start follows the replacement, so the bean starts with the new consumer and the
                // saved subscriptions; if shutdown or start throws, the error is only logged and
                // no retry is scheduled.
                consumerBean.start();

                LogUtil.info(log, "FsMqInstanceManager >> Consumer实例重启完成: {}", instanceKey);
            } catch (Exception e) {
                LogUtil.error(log, "FsMqInstanceManager >> Consumer实例重启失败: {}", e, instanceKey);
            }
        }, randomDelay, TimeUnit.SECONDS);

        LogUtil.info(log, "FsMqInstanceManager >> Consumer实例已安排{}秒后重启: {}", randomDelay, instanceKey);
    }

    /**
     * 更新Properties的密钥信息
     */
    private Properties updateProperties(Properties originalProperties) {
        // Working on a fresh copy leaves the saved original untouched, so every update starts from
        // the registration values and overwrites only the two key entries.
        Properties newProperties = new Properties();
        newProperties.putAll(originalProperties);

        // 更新密钥
        newProperties.setProperty("AccessKey", fsMqConfig.getDecryptedAccessKey());
        // Both getters are called on every update, so each rebuild uses whatever values the config
        // holds at that moment.
        newProperties.setProperty("SecretKey", fsMqConfig.getDecryptedSecretKey());

        return newProperties;
    }

    /**
     * 获取Producer实例数量
     */
    public int getProducerCount() {
        return producerRegistry.size();
    }

    /**
     * 获取Consumer实例数量
     */
    public int getConsumerCount() {
        return consumerRegistry.size();
    }

    /**
     * 关闭管理器
     */
    public void shutdown() {
        LogUtil.info(log, "FsMqInstanceManager >> 关闭MQ实例管理器");
        executorService.shutdown();
        try {
            // By default, executors from Executors.newScheduledThreadPool still run delayed tasks
            // that were already queued, such as pending producer closes and consumer restarts; any
            // not finished within 30 seconds are cancelled by shutdownNow.
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 设置MQ配置
     */
    public void setFsMqConfig(FsMqConfig fsMqConfig) {
        // Both update paths read this field, so it must be set before updateAllProducers or
        // updateAllConsumers is called.
        this.fsMqConfig = fsMqConfig;
    }

    /**
     * Producer实例信息
     */
    @Data
    private static class ProducerInstanceInfo {
        private final FsProducerBean producerBean;
        private final Properties originalProperties;

        public ProducerInstanceInfo(FsProducerBean producerBean, Properties originalProperties) {
            this.producerBean = producerBean;
            this.originalProperties = new Properties();
            this.originalProperties.putAll(originalProperties);
        }
    }

    /**
     * Consumer实例信息
     */
    @Data
    private static class ConsumerInstanceInfo {
        private final FsConsumerBean consumerBean;
        private final Properties originalProperties;
        private final Map<Subscription, MessageListener> subscriptionTable;

        public ConsumerInstanceInfo(FsConsumerBean consumerBean, Properties originalProperties,
                                  Map<Subscription, MessageListener> subscriptionTable) {
            this.consumerBean = consumerBean;
            this.originalProperties = new Properties();
            this.originalProperties.putAll(originalProperties);
            // Unlike the properties, the subscription table is kept by reference, so changes the
            // caller makes to that map are seen at the next restart.
            this.subscriptionTable = subscriptionTable;
        }
    }
}
