/*
 * Checks that Apollo changes reach a running Spring context: an embedded RocketMQ broker and an
 * Apollo mock server start first, the broker keys are seeded into Apollo, and only then is the
 * context built with a producer, a consumer and the logger-level listener. The tests change Apollo
 * keys and wait until the effect shows. They read the beans' private producer and consumer fields
 * by reflection to spot a replacement by identity. All state is static and shared by both tests,
 * including the set of received message bodies.
 */
package com.valratix.fsframework.extend.apollo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.ctrip.framework.apollo.mockserver.ApolloTestingServer;
import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.valratix.fsframework.extend.aliyun.mq.EmbeddedRocketMq;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfig;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfigTest;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfiguration;
import com.valratix.fsframework.extend.aliyun.mq.decorator.FsConsumerBean;
import com.valratix.fsframework.extend.aliyun.mq.decorator.FsProducerBean;
import com.valratix.fsframework.extend.apollo.listener.LoggerLevelConfigChangeListener;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.util.ReflectionUtils;

class ApolloListenersTest {

    /**
     * Bodies decoded as UTF-8 by the consumer callback; a concurrent set because broker threads
     * add to it while the test thread polls it.
     */
    private static final Set<String> RECEIVED = ConcurrentHashMap.newKeySet();
    /**
     * Static so that the static setup can assign it and the nested App bean methods can read it.
     */
    private static EmbeddedRocketMq mq;
    private static ApolloTestingServer apollo;
    private static AnnotationConfigApplicationContext ctx;

    /**
     * Apollo supplies the properties, and FsMqConfiguration brings the MQ configuration whose
     * reaction to key changes is tested.
     */
    @Configuration
    @EnableApolloConfig
    @Import(FsMqConfiguration.class)
    static class App {
        /**
         * Spring calls start only after the properties are set, so the inner producer is built
         * with access key 01.
         */
        @Bean(initMethod = "start")
        FsProducerBean producer() {
            FsProducerBean producer = new FsProducerBean();
            producer.setProperties(mq.properties("GID_APOLLO_P"));
            return producer;
        }

        @Bean(initMethod = "start")
        FsConsumerBean consumer() {
            Subscription subscription = new Subscription();
            subscription.setTopic("fs-apollo");
            subscription.setExpression("*");
            FsConsumerBean consumer = new FsConsumerBean();
            consumer.setProperties(mq.properties("GID_APOLLO_C"));
            // The callback commits each message so the broker does not redeliver it.
            consumer.setSubscriptionTable(Map.of(subscription, (message, context) -> {
                RECEIVED.add(new String(message.getBody(), StandardCharsets.UTF_8));
                return Action.CommitMessage;
            }));
            return consumer;
        }

        @Bean
        LoggerLevelConfigChangeListener loggerLevelConfigChangeListener() {
            return new LoggerLevelConfigChangeListener();
        }
    }

    /**
     * Writes to the application namespace, the one the context reads.
     */
    private static void set(String key, String value) {
        apollo.addOrModifyProperty("application", key, value);
    }

    /**
     * Polls every 100 ms for up to 20 s, then checks the condition once more so a late success
     * still passes and a failure reports what.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** Sets an unrelated key and waits until Spring sees it, so the change before it was handled too. */
    private static void settle(String marker) throws Exception {
        set("test.marker", marker);
        waitFor(() -> marker.equals(ctx.getEnvironment().getProperty("test.marker")), "marker " + marker);
        // Gives listener work that runs after the environment update (delayed close, restart) time
        // to finish.
        Thread.sleep(1500);
    }

    /**
     * findField also searches superclasses, so fields declared in a parent class are found.
     */
    private static Object field(Object target, String name) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, target);
    }

    @BeforeAll
    static void start() throws Exception {
        // The app id and a fresh cache directory must be set before the Apollo client starts, so
        // no local cache from an earlier run feeds the context.
        System.setProperty("app.id", "fs-test");
        System.setProperty("apollo.cache-dir", Files.createTempDirectory("apollo").toString());
        mq = new EmbeddedRocketMq();
        mq.createTopics("fs-apollo");
        apollo = new ApolloTestingServer();
        apollo.start();
        set("fs.aliyun.key.aes.encry.password", "pwd");
        set("fs.aliyun.mq.access.key", FsMqConfigTest.encrypt("apollo-access-key-01", "pwd"));
        set("fs.aliyun.mq.secret.key", "apollo-secret");
        set("fs.aliyun.mq.producer.close.delay.time", "1");
        set("fs.aliyun.mq.consumer.restart.delay.time", "1");
        // Built last, after every key is seeded, so the beans start with the encrypted key 01 and
        // the delay settings.
        ctx = new AnnotationConfigApplicationContext(App.class);
    }

    @AfterAll
    static void stop() {
        // The context closes first so its beans shut down while the broker and Apollo are still
        // up.
        ctx.close();
        apollo.close();
        mq.shutdown();
        // Puts the root logger back to ERROR after loggerLevelsFollowApollo moved it to WARN.
        Configurator.setRootLevel(Level.ERROR);
    }

    @Test
    void accessKeyChangeRotatesProducerAndConsumer() throws Exception {
        FsProducerBean producer = ctx.getBean(FsProducerBean.class);
        FsConsumerBean consumer = ctx.getBean(FsConsumerBean.class);
        // Captured now so a later swap can be detected with != and assertSame.
        Producer oldProducer = (Producer) field(producer, "producer");
        Object oldConsumer = field(consumer, "consumer");
        assertEquals("apollo-access-key-01", ((Properties) field(oldProducer, "properties")).getProperty("AccessKey"));

        // A change to a key nobody watches must keep the same producer instance.
        settle("unwatched");
        assertSame(oldProducer, field(producer, "producer"));

        set("fs.aliyun.mq.access.key", FsMqConfigTest.encrypt("apollo-access-key-02", "pwd"));
        // Expected sequence for key 02: a new started producer carrying the decrypted key, the old
        // one closed after the delay, and the consumer swapped and started again.
        waitFor(() -> field(producer, "producer") != oldProducer, "producer replaced");
        Producer newProducer = (Producer) field(producer, "producer");
        assertTrue(newProducer.isStarted());
        assertEquals("apollo-access-key-02", ((Properties) field(newProducer, "properties")).getProperty("AccessKey"));
        waitFor(oldProducer::isClosed, "old producer shut down after the close delay");
        waitFor(() -> field(consumer, "consumer") != oldConsumer && consumer.isStarted(), "consumer restarted");

        // End-to-end check that the rotated clients still send and receive.
        producer.send(new Message("fs-apollo", "t", "after-rotation".getBytes(StandardCharsets.UTF_8)));
        waitFor(() -> RECEIVED.contains("after-rotation"), "message received after rotation");

        Object rotatedConsumer = field(consumer, "consumer");
        set("fs.aliyun.mq.access.key", "0123456789abcdef0123456789abcdef");
        // The test expects a value that fails to decrypt to leave the consumer as it is.
        settle("undecryptable");
        Thread.sleep(1000);
        assertSame(rotatedConsumer, field(consumer, "consumer"));
        assertTrue(consumer.isStarted(), "consumer kept running when the new key can't be decrypted");

        // After setAccessKeyKey gets another value, a further Apollo change of
        // fs.aliyun.mq.access.key is expected not to replace the producer.
        ctx.getBean(FsMqConfig.class).setAccessKeyKey("literal-access-key");
        set("fs.aliyun.mq.access.key", FsMqConfigTest.encrypt("apollo-access-key-03", "pwd"));
        settle("static");
        assertSame(newProducer, field(producer, "producer"));
    }

    @Test
    void loggerLevelsFollowApollo() throws Exception {
        set("logger.level.com.example.demo", "debug");
        // A logger.level.<name> key sets that named logger, and the lowercase value "debug" gives
        // DEBUG.
        waitFor(() -> LogManager.getLogger("com.example.demo").getLevel() == Level.DEBUG, "named logger at DEBUG");
        set("logger.level", "warn");
        // The bare logger.level key sets the root logger.
        waitFor(() -> LogManager.getRootLogger().getLevel() == Level.WARN, "root at WARN");
        // Deleting the key is expected not to reset the logger, so it stays at DEBUG.
        apollo.deleteProperty("application", "logger.level.com.example.demo");
        settle("deleted");
        assertEquals(Level.DEBUG, LogManager.getLogger("com.example.demo").getLevel());
    }
}
