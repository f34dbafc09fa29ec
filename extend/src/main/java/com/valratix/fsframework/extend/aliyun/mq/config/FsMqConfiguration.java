/*
 * A Spring configuration that registers the MQ settings bean, an instance manager holding those
 * settings, and an ApolloMqConfigListener. Applications import it and declare their own producer
 * and consumer beans.
 */
package com.valratix.fsframework.extend.aliyun.mq.config;

import com.valratix.fsframework.extend.aliyun.mq.core.ApolloMqConfigListener;
import com.valratix.fsframework.extend.aliyun.mq.core.FsMqInstanceManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MQ 配置入口
 * 应用 @Import 本类，再自行声明 FsProducerBean / FsConsumerBean（initMethod = "start"）
 */
@Configuration
public class FsMqConfiguration {

    @Bean
    public FsMqConfig fsMqConfig() {
        return new FsMqConfig();
    }

    /**
     * destroyMethod calls the manager's shutdown when the context closes, as FsMqBeansTest's
     * ctx.close() does.
     */
    @Bean(destroyMethod = "shutdown")
    public FsMqInstanceManager fsMqInstanceManager(FsMqConfig fsMqConfig) {
        FsMqInstanceManager instanceManager = new FsMqInstanceManager();
        instanceManager.setFsMqConfig(fsMqConfig);
        return instanceManager;
    }

    @Bean
    public ApolloMqConfigListener apolloMqConfigListener() {
        return new ApolloMqConfigListener();
    }
}
