/*
 * Applies the same refresh rule as ApolloConfigListener: when FsMqConfig reports dynamic update
 * enabled and a changed property is one of its watch keys, FsMqInstanceManager rebuilds every
 * producer and then every consumer. The rebuild runs on another thread. This class carries no
 * component annotation, so it becomes a listener only when it is declared as a Spring bean. Unlike
 * ApolloConfigListener, it logs its initialisation and every incoming event at info level, and it
 * logs the disabled case at info rather than debug. If both classes are registered, one change
 * triggers two refreshes.
 */
package com.valratix.fsframework.extend.aliyun.mq.core;

import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfigChangeListener;
import com.valratix.fsframework.core.utils.LogUtil;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfig;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 统一的MQ Apollo配置监听器
 * 监听MQ相关配置变更，只关心需要的Key
 * MQ实例更新通过FsMqInstanceManager.updateAllProducers/Consumers()触发
 */
public class ApolloMqConfigListener {
    
    private static final Logger log = LoggerFactory.getLogger(ApolloMqConfigListener.class);
    
    @Autowired
    private FsMqInstanceManager instanceManager;

    @Autowired
    private FsMqConfig fsMqConfig;

    /**
     * Runs once after injection and only logs, which confirms that the listener bean was created.
     */
    @PostConstruct
    public void init() {
        LogUtil.info(log,"apolloMqConfigListener >> mq ak监听器初始化完成");
    }
    
    /**
     * 监听MQ相关配置变更
     * 只关心FsMqConfig.getWatchKeys()中的配置变化
     * 在需要的时候重刷所有实例
     */
    @ApolloConfigChangeListener
    public void onConfigChange(ConfigChangeEvent changeEvent) {
        // Logs every event, including changes to unrelated keys, before the dynamic-update check.
        LogUtil.info(log,"apolloMqConfigListener >> mq ak监听器接收到配置变更 >> changeEvent={}",changeEvent);

        // 检查是否启用动态更新
        if (!fsMqConfig.getMqClientDynamicUpdate()) {
            LogUtil.info(log,"apolloMqConfigListener >> MQ客户端动态更新未启用，忽略配置变更");
            return;
        }
        
        // Resolved for each event, so any key changes made through FsMqConfig's setters are picked
        // up.
        Set<String> watchKeys = fsMqConfig.getWatchKeys();
        boolean needUpdate = false;
        
        // Every matching change is logged, and one match is enough to set needUpdate.
        for (String changeKey : changeEvent.changedKeys()) {
            ConfigChange change = changeEvent.getChange(changeKey);
            if (watchKeys.contains(change.getPropertyName())) {
                LogUtil.info(log, "apolloMqConfigListener >> 检测到MQ相关配置变更: {} = {} -> {}", 
                    change.getPropertyName(), change.getOldValue(), change.getNewValue());
                needUpdate = true;
            }
        }
        
        if (needUpdate) {
            LogUtil.info(log, "apolloMqConfigListener >> 开始更新MQ实例...");
            
            // 异步更新，不阻塞当前监听线程
            CompletableFuture.runAsync(() -> {
                try {
                    // 重刷所有Producer和Consumer实例
                    instanceManager.updateAllProducers();
                    // Runs only if the producer refresh returned normally, because both calls
                    // share one try.
                    instanceManager.updateAllConsumers();
                    
                    LogUtil.info(log, "apolloMqConfigListener >> MQ实例更新完成，Producer: {}个, Consumer: {}个",
                        instanceManager.getProducerCount(), instanceManager.getConsumerCount());
                    
                } catch (Exception e) {
                    LogUtil.error(log, "apolloMqConfigListener >> MQ实例更新失败", e);
                }
            }).exceptionally(throwable -> {
                // Sees only throwables that escape the inner catch, such as Errors, and returns
                // null so the future completes normally.
                LogUtil.error(log, "apolloMqConfigListener >> MQ实例更新异步任务执行失败", throwable);
                return null;
            });
        }
    }
}
