/*
 * Spring component that receives Apollo config-change events and refreshes MQ clients when
 * credentials change. It does nothing unless FsMqConfig reports dynamic update enabled. It then
 * checks whether any changed property is one of FsMqConfig's watch keys. On a match, it rebuilds
 * every producer and then every consumer through FsMqInstanceManager on another thread, so the
 * Apollo callback returns at once.
 */
package com.valratix.fsframework.extend.aliyun.mq.core;

import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfigChangeListener;
import com.valratix.fsframework.core.utils.LogUtil;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfig;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 统一的Apollo配置监听器
 * 监听MQ相关配置变更，只关心需要的Key
 */
@Component
public class ApolloConfigListener {
    
    private static final Logger log = LoggerFactory.getLogger(ApolloConfigListener.class);
    
    @Autowired
    private FsMqInstanceManager instanceManager;

    @Autowired
    private FsMqConfig fsMqConfig;
    
    /**
     * 监听MQ相关配置变更
     * 只关心FsMqConfig.getWatchKeys()中的配置变化
     * 在需要的时候重刷所有实例
     */
    @ApolloConfigChangeListener
    public void onConfigChange(ConfigChangeEvent changeEvent) {
        // 检查是否启用动态更新
        if (!fsMqConfig.getMqClientDynamicUpdate()) {
            LogUtil.debug(log, "MQ客户端动态更新未启用，忽略配置变更");
            return;
        }
        
        // Watch keys are resolved again for each event, so changes to FsMqConfig's keys take
        // effect without restarting.
        Set<String> watchKeys = fsMqConfig.getWatchKeys();
        boolean needUpdate = false;
        
        // The loop does not stop at the first match, so every relevant change in the event is
        // logged.
        for (String key : changeEvent.changedKeys()) {
            ConfigChange change = changeEvent.getChange(key);
            if (watchKeys.contains(change.getPropertyName())) {
                LogUtil.info(log, "检测到MQ相关配置变更: {} = {} -> {}", 
                    change.getPropertyName(), change.getOldValue(), change.getNewValue());
                needUpdate = true;
            }
        }
        
        if (needUpdate) {
            LogUtil.info(log, "开始更新MQ实例...");
            
            // 异步更新，不阻塞当前监听线程
            CompletableFuture.runAsync(() -> {
                try {
                    // 重刷所有Producer和Consumer实例
                    instanceManager.updateAllProducers();
                    instanceManager.updateAllConsumers();
                    
                    LogUtil.info(log, "MQ实例更新完成，Producer: {}个, Consumer: {}个", 
                        instanceManager.getProducerCount(), instanceManager.getConsumerCount());
                    
                } catch (Exception e) {
                    LogUtil.error(log, "MQ实例更新失败", e);
                }
            }).exceptionally(throwable -> {
                LogUtil.error(log, "MQ实例更新异步任务执行失败", throwable);
                return null;
            });
        }
    }
}
