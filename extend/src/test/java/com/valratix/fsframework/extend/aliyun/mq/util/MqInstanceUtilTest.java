/*
 * Pins down MqInstanceUtil's instance-key format and property helpers. Keys begin with the type,
 * the id and the bean's identity hash, and the type and id can be read back out. Properties are
 * valid only with a non-blank AccessKey, SecretKey and name server. Merging returns a new object
 * rather than changing its inputs.
 */
package com.valratix.fsframework.extend.aliyun.mq.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class MqInstanceUtilTest {

    private static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    void keysCarryTypeAndId() {
        Object bean = new Object();
        String producer = MqInstanceUtil.generateProducerInstanceKey(props("ProducerId", "PID", "GROUP_ID", "GID"), bean);
        // ProducerId takes priority over GROUP_ID in producer keys. The bean's identityHashCode
        // follows, then at least one more underscore-separated part.
        assertTrue(producer.startsWith("producer_PID_" + System.identityHashCode(bean) + "_"));
        assertEquals("Producer", MqInstanceUtil.getInstanceType(producer));
        // Reading the id back out of the key returns PID, not the group id.
        assertEquals("PID", MqInstanceUtil.extractIdFromInstanceKey(producer));

        String consumer = MqInstanceUtil.generateConsumerInstanceKey(props("GROUP_ID", "GID"), bean);
        assertEquals("Consumer", MqInstanceUtil.getInstanceType(consumer));
        assertEquals("GID", MqInstanceUtil.extractIdFromInstanceKey(consumer));
        // Without GROUP_ID the consumer key still splits into exactly three parts on underscores.
        assertEquals(3, MqInstanceUtil.generateConsumerInstanceKey(props(), bean).split("_").length);
        // A key with an unrecognised prefix reports the type unknown.
        assertEquals("unknown", MqInstanceUtil.getInstanceType("other_x"));
        // A blank key yields an empty id rather than an error.
        assertEquals("", MqInstanceUtil.extractIdFromInstanceKey(" "));
    }

    @Test
    void validPropertiesNeedKeysAndNameServer() {
        assertTrue(MqInstanceUtil.isValidMqProperties(props("AccessKey", "a", "SecretKey", "s", "NAMESRV_ADDR", "n")));
        // A SecretKey of only whitespace counts as missing.
        assertFalse(MqInstanceUtil.isValidMqProperties(props("AccessKey", "a", "SecretKey", " ", "NAMESRV_ADDR", "n")));
        assertFalse(MqInstanceUtil.isValidMqProperties(null));
    }

    @Test
    void mergeLetsTargetWinAndKeepsInputs() {
        Properties source = props("a", "1", "b", "1");
        // Target entries override source entries, so b becomes 2 while a keeps 1.
        Properties merged = MqInstanceUtil.mergeProperties(source, props("b", "2"));
        assertEquals("1", merged.getProperty("a"));
        assertEquals("2", merged.getProperty("b"));
        // The source itself keeps b = 1.
        assertEquals("1", source.getProperty("b"));
        // A null target gives back properties equal to the source.
        assertEquals(source, MqInstanceUtil.mergeProperties(source, null));
        // Copying null gives an empty Properties, not null.
        assertTrue(MqInstanceUtil.copyProperties(null).isEmpty());
    }
}
