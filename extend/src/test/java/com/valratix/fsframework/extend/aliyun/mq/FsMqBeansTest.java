/*
 * Starts an embedded RocketMQ, then a Spring context that imports FsMqConfiguration and declares
 * one producer and one consumer bean the way an application would. The MQ keys come from the
 * Environment, with the access key held as AES ciphertext. Every received body goes into one
 * shared set that the tests poll, instead of waiting on single messages. The first test covers
 * sync, oneway and async sends and the manager's counts. The second covers tag and SQL92 filtering
 * and the lifecycle of extra consumers autowired from the context's factory.
 */
package com.valratix.fsframework.extend.aliyun.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.aliyun.openservices.ons.api.exception.ONSClientException;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfigTest;
import com.valratix.fsframework.extend.aliyun.mq.config.FsMqConfiguration;
import com.valratix.fsframework.extend.aliyun.mq.core.FsMqInstanceManager;
import com.valratix.fsframework.extend.aliyun.mq.decorator.FsConsumerBean;
import com.valratix.fsframework.extend.aliyun.mq.decorator.FsProducerBean;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;

class FsMqBeansTest {

    /**
     * Static because App's bean methods read it during context refresh, so start() must assign it
     * before building the context.
     */
    static EmbeddedRocketMq mq;
    /**
     * Shared by both tests and never cleared, so assertions check for the presence or absence of
     * specific bodies, never counts.
     */
    static final Set<String> RECEIVED = ConcurrentHashMap.newKeySet();
    private static AnnotationConfigApplicationContext ctx;

    /** The MQ beans as an application declares them. */
    @Configuration
    @Import(FsMqConfiguration.class)
    static class App {
        /**
         * initMethod = "start" means the context refresh starts the client, as FsMqConfiguration's
         * comment asks of applications.
         */
        @Bean(initMethod = "start")
        FsProducerBean producer() {
            FsProducerBean producer = new FsProducerBean();
            // Only group and name server come from the embedded MQ. The keys are left to the
            // Environment set up in context().
            producer.setProperties(mq.properties("GID_FS_PRODUCER"));
            return producer;
        }

        @Bean(initMethod = "start")
        FsConsumerBean consumer() {
            FsConsumerBean consumer = new FsConsumerBean();
            consumer.setProperties(mq.properties("GID_FS_CONSUMER"));
            Map<Subscription, MessageListener> table = new HashMap<>();
            // A null type subscribes by tag, here only tagA on topic fs-tag.
            table.put(subscription("fs-tag", null, "tagA"), RECEIVE);
            // A SQL92 subscription on the user property a, so only messages with a greater than 5
            // are delivered.
            table.put(subscription("fs-sql", "SQL92", "a > 5"), RECEIVE);
            consumer.setSubscriptionTable(table);
            return consumer;
        }
    }

    /**
     * Records each body as UTF-8 text and commits every message.
     */
    static final MessageListener RECEIVE = (message, context) -> {
        RECEIVED.add(new String(message.getBody(), StandardCharsets.UTF_8));
        return Action.CommitMessage;
    };

    static Subscription subscription(String topic, String type, String expression) {
        Subscription subscription = new Subscription();
        subscription.setTopic(topic);
        subscription.setType(type);
        subscription.setExpression(expression);
        return subscription;
    }

    /** A Spring context with the keys in its Environment, the access key as AES ciphertext. */
    static AnnotationConfigApplicationContext context(Class<?> app) throws Exception {
        Map<String, Object> keys = new HashMap<>();
        // The password and the ciphertext built with it must match, since the access key is
        // decrypted with pwd.
        keys.put("fs.aliyun.key.aes.encry.password", "pwd");
        keys.put("fs.aliyun.mq.access.key", FsMqConfigTest.encrypt("test-access-key-0001", "pwd"));
        keys.put("fs.aliyun.mq.secret.key", "test-secret");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst gives these keys precedence over system and OS environment properties.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("keys", keys));
        context.register(app);
        // refresh runs both init methods, so the producer and consumer are started when this
        // returns.
        context.refresh();
        return context;
    }

    static void await(String... bodies) throws InterruptedException {
        // Waits up to 30 seconds, checking every 100 ms. When something is missing, the final
        // assert prints what did arrive.
        long deadline = System.currentTimeMillis() + 30000;
        while (!RECEIVED.containsAll(Set.of(bodies)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(RECEIVED.containsAll(Set.of(bodies)), RECEIVED.toString());
    }

    @BeforeAll
    static void start() throws Exception {
        mq = new EmbeddedRocketMq();
        // Topics are created and registered before the context starts, so the consumer subscribes
        // to topics the name server already routes.
        mq.createTopics("fs-tag", "fs-sql");
        ctx = context(App.class);
    }

    @AfterAll
    static void stop() {
        // The context closes first, so the clients stop while the broker is still running.
        ctx.close();
        mq.shutdown();
    }

    @Test
    void producerSendsEveryWayAndIsRegistered() throws Exception {
        FsProducerBean producer = ctx.getBean(FsProducerBean.class);
        assertTrue(producer.isStarted());
        SendResult first = producer.send(new Message("fs-tag", "tagA", "send-1".getBytes(StandardCharsets.UTF_8)));
        SendResult second = producer.send(new Message("fs-tag", "tagA", "send-2".getBytes(StandardCharsets.UTF_8)));
        assertNotNull(first.getMessageId());
        // Two synchronous sends must return distinct message ids.
        assertFalse(first.getMessageId().equals(second.getMessageId()));
        // A oneway send returns no result, so its arrival is checked only through await.
        producer.sendOneway(new Message("fs-tag", "tagA", "oneway".getBytes(StandardCharsets.UTF_8)));
        CompletableFuture<String> async = new CompletableFuture<>();
        producer.sendAsync(new Message("fs-tag", "tagA", "async".getBytes(StandardCharsets.UTF_8)), new SendCallback() {
            @Override
            public void onSuccess(SendResult result) {
                async.complete(result.getMessageId());
            }

            @Override
            public void onException(OnExceptionContext context) {
                async.completeExceptionally(context.getException());
            }
        });
        // Waits at most 10 seconds for the callback. A failure in onException makes get throw.
        assertNotNull(async.get(10, TimeUnit.SECONDS));
        // All four sends use tagA on fs-tag, so the context's consumer must receive each body.
        await("send-1", "send-2", "oneway", "async");

        FsMqInstanceManager manager = ctx.getBean(FsMqInstanceManager.class);
        // At this point only the context's own producer and consumer are registered with the
        // manager.
        assertEquals(1, manager.getProducerCount());
        assertEquals(1, manager.getConsumerCount());

        FsProducerBean withKeys = new FsProducerBean();
        // autowireBean injects the dependencies that context beans get without registering
        // withKeys as a bean.
        ctx.getAutowireCapableBeanFactory().autowireBean(withKeys);
        Properties properties = mq.properties("GID_FS_KEYS");
        properties.setProperty("AccessKey", "own-key");
        withKeys.setProperties(properties);
        // A producer whose properties already carry their own AccessKey is expected to throw
        // ONSClientException from start.
        assertThrows(ONSClientException.class, withKeys::start);
    }

    @Test
    void consumerFiltersByTagAndSql() throws Exception {
        FsProducerBean producer = ctx.getBean(FsProducerBean.class);
        // tagB does not match the tagA subscription, so this body must never arrive.
        producer.send(new Message("fs-tag", "tagB", "tag-b".getBytes(StandardCharsets.UTF_8)));
        Message low = new Message("fs-sql", null, "sql-1".getBytes(StandardCharsets.UTF_8));
        // a = 1 fails a > 5, while the next message with a = 10 passes.
        low.putUserProperties("a", "1");
        producer.send(low);
        Message high = new Message("fs-sql", null, "sql-10".getBytes(StandardCharsets.UTF_8));
        high.putUserProperties("a", "10");
        producer.send(high);
        producer.send(new Message("fs-tag", "tagA", "tag-a".getBytes(StandardCharsets.UTF_8)));
        await("sql-10", "tag-a");
        // One extra second after the matching bodies arrive gives filtered-out messages time to
        // show up if filtering failed.
        Thread.sleep(1000);
        assertFalse(RECEIVED.contains("tag-b") || RECEIVED.contains("sql-1"), RECEIVED.toString());

        FsConsumerBean unknown = new FsConsumerBean();
        ctx.getAutowireCapableBeanFactory().autowireBean(unknown);
        unknown.setProperties(mq.properties("GID_FS_UNKNOWN"));
        // The unknown subscription type XPATH makes start throw, and shutdown is still called on
        // the half-started consumer.
        unknown.setSubscriptionTable(Map.of(subscription("fs-tag", "XPATH", "x"), RECEIVE));
        assertThrows(ONSClientException.class, unknown::start);
        unknown.shutdown();

        FsConsumerBean other = new FsConsumerBean();
        ctx.getAutowireCapableBeanFactory().autowireBean(other);
        other.setProperties(mq.properties("GID_FS_OTHER"));
        other.setSubscriptionTable(Map.of(subscription("fs-tag", "TAG", "*"), RECEIVE));
        other.start();
        FsMqInstanceManager manager = ctx.getBean(FsMqInstanceManager.class);
        // Starting another consumer raises the count from 1 to 2.
        assertEquals(2, manager.getConsumerCount());
        other.shutdown();
        assertTrue(other.isClosed());
        // Shutting it down marks it closed and drops the count back to 1.
        assertEquals(1, manager.getConsumerCount());
    }
}
