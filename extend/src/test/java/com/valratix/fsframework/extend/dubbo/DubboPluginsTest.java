/*
 * Runs two Dubbo providers of Who in this JVM, each tagged by a URL parameter, and one reference
 * that dials both directly through the docker cluster and StableLoadBalance. Each provider returns
 * its own name, so the set of answers shows where calls went. The tests check the cluster invoker
 * type, the order of routing tag sources, and that the thread-monitor filter logs pool info only
 * once a Spring context with SpringContextUtil exists. Tags live in system properties and
 * RpcContext, so they are cleared after each test.
 */
package com.valratix.fsframework.extend.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valratix.fsframework.extend.dubbo.cluster.DockerClusterInvoker;
import com.valratix.fsframework.extend.dubbo.filter.GlobalDubboThreadMonitorFilter;
import com.valratix.fsframework.extend.dubbo.loadbalance.StableLoadBalance;
import com.valratix.fsframework.extend.util.SpringContextUtil;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.ReflectionUtils;

class DubboPluginsTest {

    public interface Who {
        String who();
    }

    /**
     * Shared by providers and reference; the log check expects the name who-app.
     */
    private static final ApplicationConfig APP = new ApplicationConfig("who-app");
    private static ServiceConfig<Who> gray;
    private static ServiceConfig<Who> base;
    private static ReferenceConfig<Who> reference;
    private static Who client;

    private static ServiceConfig<Who> export(String name, String paramKey, String paramValue) throws Exception {
        int port;
        // Binds port 0 to get a free port, then closes the socket so Dubbo can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServiceConfig<Who> service = new ServiceConfig<>();
        service.setApplication(APP);
        // No registry: the reference reaches providers only through the direct URLs.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(Who.class);
        // The implementation returns the provider's name, which identifies who answered.
        service.setRef(() -> name);
        // The tag (route=gray or default.route=base) travels as a URL parameter that the load
        // balance can read.
        service.setParameters(Map.of(paramKey, paramValue));
        service.export();
        return service;
    }

    @BeforeAll
    static void start() throws Exception {
        gray = export("gray", "route", "gray");
        base = export("base", "default.route", "base");
        reference = new ReferenceConfig<>();
        reference.setApplication(APP);
        reference.setInterface(Who.class);
        // Dubbo splits a direct url on ";", so both providers are candidates, each URL carrying
        // its tag.
        reference.setUrl("dubbo://127.0.0.1:" + gray.getProtocol().getPort() + "?route=gray;dubbo://127.0.0.1:"
                + base.getProtocol().getPort() + "?default.route=base");
        // The cluster extension named docker; the first test expects it to be
        // DockerClusterInvoker.
        reference.setCluster("docker");
        reference.setLoadbalance(StableLoadBalance.NAME);
        client = reference.get();
    }

    @AfterAll
    static void stop() {
        reference.destroy();
        gray.unexport();
        base.unexport();
    }

    @AfterEach
    void clearTags() {
        // System properties and RpcContext outlive a test, so tags would leak into the next one.
        System.clearProperty(StableLoadBalance.DEFAULT_ROUTE_TAG_KEY);
        System.clearProperty(StableLoadBalance.STABLE_ROUTE_TAG_KEY);
        RpcContext.getContext().clearAttachments();
    }

    /**
     * With 20 calls, a one-element set means every call went to the same provider; a null tag sets
     * no attachment.
     */
    private static Set<String> answers(String contextTag) {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            if (contextTag != null) {
                RpcContext.getContext().setAttachment(StableLoadBalance.ROUTE_TAG_CONTEXT_KEY, contextTag);
            }
            seen.add(client.who());
        }
        return seen;
    }

    private static Object field(Object target, String name) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, target);
    }

    @Test
    void dockerClusterInvokesThroughTheLoadBalance() throws Exception {
        // The reference's invoker is a wrapper, so the cluster invoker sits one invoker field
        // deeper.
        assertInstanceOf(DockerClusterInvoker.class, field(field(reference, "invoker"), "invoker"));
        // Untagged calls are expected to reach both providers.
        assertEquals(Set.of("gray", "base"), answers(null));
    }

    @Test
    void stableRoutesByContextThenPropertyThenStableTag() {
        assertEquals(Set.of("gray"), answers("gray"));
        // The uppercase property value still selects gray, so the test expects tags to match
        // without regard to case.
        System.setProperty(StableLoadBalance.DEFAULT_ROUTE_TAG_KEY, "GRAY");
        assertEquals(Set.of("gray"), answers(null));
        System.clearProperty(StableLoadBalance.DEFAULT_ROUTE_TAG_KEY);
        System.setProperty(StableLoadBalance.STABLE_ROUTE_TAG_KEY, "base");
        // Context tag blue matches no provider, so the stable tag base decides.
        assertEquals(Set.of("base"), answers("blue"));
    }

    @Test
    void threadMonitorLogsPoolsAndLetsTheCallThrough() {
        StringWriter out = new StringWriter();
        // Captures message text only (%m%n) into a StringWriter so the log can be searched.
        WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(),
                null, out, "capture", false, true);
        appender.start();
        Logger logger = (Logger) LogManager.getLogger(GlobalDubboThreadMonitorFilter.class);
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        try {
            assertFalse(answers("gray").isEmpty());
            // Without a Spring context the filter is expected to log no executor info.
            assertFalse(out.toString().contains("executor info"), out.toString());
            // SpringContextUtil plus dubbo.application.name in the environment is what makes the
            // filter log the pool line.
            try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
                ctx.getEnvironment().getPropertySources().addFirst(
                        new MapPropertySource("app", Map.of("dubbo.application.name", "who-app")));
                ctx.register(SpringContextUtil.class);
                ctx.refresh();
                assertEquals(Set.of("gray"), answers("gray"));
            }
            assertTrue(out.toString().contains("dubbo.application.name = who-app, executor info"), out.toString());
            // 200 is the thread count the test expects from the provider's pool.
            assertTrue(out.toString().contains("maxPoolSize: 200"), out.toString());
        } finally {
            logger.removeAppender(appender);
        }
    }
}
