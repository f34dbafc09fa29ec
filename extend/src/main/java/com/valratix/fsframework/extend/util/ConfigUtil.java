/*
 * Resolves configuration entries that are either literal values or ${name} and ${name:default}
 * references into the Spring environment. Results are converted with Spring's shared conversion
 * service. Every public method goes through the one private matcher.
 */
package com.valratix.fsframework.extend.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * 配置工具类
 * 形如 ${a.b} 或 ${a.b:30} 的 key 为动态配置，从 Spring 环境中读取；其余 key 本身即为配置值
 */
public class ConfigUtil {

    /**
     * Group 1 is the name, running up to the first colon or closing brace. Group 2 is the optional
     * default after the colon. For ${a.b:30} the groups are a.b and 30, and for ${a.b} group 2 is
     * null.
     */
    private static final Pattern DYNAMIC_KEY = Pattern.compile("^\\$\\{([^:}]+)(?::([^}]*))?}$");

    private ConfigUtil() {
    }

    public static String getProperty(String key, ApplicationContext applicationContext) {
        return getProperty(key, String.class, applicationContext);
    }

    /**
     * 读取配置并转换为 type 类型
     */
    public static <T> T getProperty(String key, Class<T> type, ApplicationContext applicationContext) {
        Matcher matcher = match(key);
        // A plain key is itself the value, so "7" read as Integer gives 7. A reference with no
        // default and no such property yields null.
        String value = matcher == null ? key
                : applicationContext.getEnvironment().getProperty(matcher.group(1), matcher.group(2));
        return DefaultConversionService.getSharedInstance().convert(value, type);
    }

    /**
     * 动态配置的 key 名，${a.b:30} 得 a.b；非动态配置返回 null
     */
    public static String getDynamicKey(String key) {
        Matcher matcher = match(key);
        return matcher == null ? null : matcher.group(1);
    }

    public static boolean isDynamicProperty(String key) {
        return match(key) != null;
    }

    private static Matcher match(String key) {
        if (key == null) {
            return null;
        }
        // The key is trimmed before matching, so surrounding spaces still count as a reference.
        Matcher matcher = DYNAMIC_KEY.matcher(key.trim());
        return matcher.matches() ? matcher : null;
    }
}
