/*
 * Static helpers, with no shared state, for MQ connection Properties and for the instance keys
 * built from them. The two generators join a lowercase prefix, an optional ID, the object's
 * identity hash code and the current millisecond time with underscores. getInstanceType reads
 * those keys back by prefix, and extractIdFromInstanceKey reads them back by underscore position.
 * The other helpers check credentials and copy or merge settings into new Properties objects.
 */
package com.valratix.fsframework.extend.aliyun.mq.util;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * MQ实例工具类
 *
 */
public class MqInstanceUtil {
    /**
     * 生成生产者实例key
     *
     * @param properties 连接配置
     * @param instance Producer实例
     * @return 实例key 格式：producer_ProducerId_hashCode_timestamp
     */
    public static String generateProducerInstanceKey(Properties properties, Object instance) {
        StringBuilder sb = new StringBuilder("producer");

        // 优先使用ProducerId，降级使用GROUP_ID
        String id = properties.getProperty("ProducerId");
        // A whitespace-only ProducerId counts as absent and falls through to GROUP_ID. If both are
        // blank, the ID segment is left out, giving producer_1234 followed by the time.
        if (StringUtils.isBlank(id)) {
            id = properties.getProperty("GROUP_ID");
        }
        if (StringUtils.isNotBlank(id)) {
            sb.append("_").append(id);
        }

        // 使用identityHashCode区分同一ID下的不同Producer实例
        sb.append("_").append(System.identityHashCode(instance));
        // Adding the time means that two calls for the same object give different keys, unless
        // both calls fall in the same millisecond.
        sb.append("_").append(System.currentTimeMillis());
        return sb.toString();
    }

    /**
     * 生成消费者实例key
     *
     * @param properties 连接配置
     * @param instance Consumer实例
     * @return 实例key 格式：consumer_ConsumerId_hashCode_timestamp
     */
    public static String generateConsumerInstanceKey(Properties properties, Object instance) {
        StringBuilder sb = new StringBuilder("consumer");

        // 优先使用ConsumerId，降级使用GROUP_ID
        String id = properties.getProperty("ConsumerId");
        // Same fallback as the producer key: ConsumerId, then GROUP_ID, and no segment when both
        // are blank.
        if (StringUtils.isBlank(id)) {
            id = properties.getProperty("GROUP_ID");
        }
        if (StringUtils.isNotBlank(id)) {
            sb.append("_").append(id);
        }

        // 使用identityHashCode区分同一ID下的不同Consumer实例
        sb.append("_").append(System.identityHashCode(instance));
        sb.append("_").append(System.currentTimeMillis());
        return sb.toString();
    }

    /**
     * 验证MQ配置是否有效
     *
     * @param properties 连接配置
     * @return 是否有效
     */
    public static boolean isValidMqProperties(Properties properties) {
        if (properties == null) {
            return false;
        }

        String accessKey = properties.getProperty("AccessKey");
        String secretKey = properties.getProperty("SecretKey");
        String nameServer = properties.getProperty("NAMESRV_ADDR");

        // getProperty also looks in any defaults attached to the Properties, so values given only
        // as defaults count as present.
        return StringUtils.isNotBlank(accessKey) && 
               StringUtils.isNotBlank(secretKey) && 
               StringUtils.isNotBlank(nameServer);
    }

    /**
     * 复制MQ配置
     *
     * @param source 源配置
     * @return 复制的配置
     */
    public static Properties copyProperties(Properties source) {
        if (source == null) {
            return new Properties();
        }

        Properties target = new Properties();
        target.putAll(source);
        return target;
    }

    /**
     * 合并MQ配置
     *
     * @param source 基础配置
     * @param target 额外配置
     * @return 合并后的配置
     */
    public static Properties mergeProperties(Properties source, Properties target) {
        Properties merged = copyProperties(source);

        if (target != null) {
            // The target entries are applied after the copy of source, so a key in both keeps the
            // target value. A null source gives just the target entries.
            merged.putAll(target);
        }

        return merged;
    }

    /**
     * 获取实例类型
     *
     * @param instanceKey 实例key
     * @return 实例类型（Producer/Consumer）
     */
    public static String getInstanceType(String instanceKey) {
        if (StringUtils.isBlank(instanceKey)) {
            return "unknown";
        }

        if (instanceKey.startsWith("producer")) {
            return "Producer";
        } else if (instanceKey.startsWith("consumer")) {
            return "Consumer";
        } else {
            return "unknown";
        }
    }

    /**
     * 从实例key中提取ID
     *
     * @param instanceKey 实例key（格式：type_ID_hashCode_timestamp）
     * @return ID
     */
    public static String extractIdFromInstanceKey(String instanceKey) {
        if (StringUtils.isBlank(instanceKey)) {
            return "";
        }

        // For producer_G1_99_42 the split gives four parts, and parts[1] is G1. A key built
        // without an ID returns its hash-code segment here.
        String[] parts = instanceKey.split("_");
        // 格式：type_ID_hashCode_timestamp，至少需要2个部分
        if (parts.length >= 2) {
            return parts[1];
        }

        return "";
    }
}
