/*
 * Spring passes the context to this component through ApplicationContextAware. The static field
 * then lets code outside beans read the Environment, which is null until Spring has set it.
 */
package com.valratix.fsframework.extend.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文持有者
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * 获取 Spring 环境，没有上下文时返回 null
     */
    public static Environment getEnvironment() {
        // The field is read once into a local, so the null check and the call use the same value.
        ApplicationContext context = applicationContext;
        return context == null ? null : context.getEnvironment();
    }
}
