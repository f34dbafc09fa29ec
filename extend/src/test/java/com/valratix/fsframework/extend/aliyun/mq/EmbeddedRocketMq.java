/*
 * Starts a RocketMQ name server and one broker inside this JVM on ports picked at runtime, keeping
 * all their files under a fresh temp directory. The name server starts first because the broker is
 * configured with its address. createTopics pushes new topics to the name server at once so
 * clients can route to them. properties builds the GROUP_ID and NAMESRV_ADDR pair handed to the
 * client beans, and shutdown stops the broker before the name server.
 */
package com.valratix.fsframework.extend.aliyun.mq;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/** A RocketMQ name server and broker in this JVM on 127.0.0.1, ACL off, store in a temporary folder. */
public class EmbeddedRocketMq {

    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String namesrvAddr;

    public EmbeddedRocketMq() throws Exception {
        // Sets the remoting version system property that RemotingCommand reads to the library's
        // current version. This happens before either controller starts.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        Path home = Files.createTempDirectory("rocketmq");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        // Both name server files go under the temp home, so runs leave nothing elsewhere.
        namesrvConfig.setKvConfigPath(home.resolve("kv.json").toString());
        namesrvConfig.setConfigStorePath(home.resolve("namesrv.properties").toString());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        // freePort(0) confirms only the chosen port and port + 1.
        namesrvNetty.setListenPort(freePort(0));
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        // The address is built from the Netty config's port, the one chosen above.
        namesrvAddr = "127.0.0.1:" + namesrvNetty.getListenPort();

        // freePort(2) also binds port - 2 and port + 1. The broker takes port, the HA service
        // takes port + 1, and RocketMQ's broker opens a second remoting server on port - 2.
        int port = freePort(2);
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("fs-test-broker");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(namesrvAddr);
        // Topics and subscription groups are created on demand. Property filtering is switched on
        // because FsMqBeansTest subscribes with a SQL92 expression.
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setAutoCreateSubscriptionGroup(true);
        brokerConfig.setEnablePropertyFilter(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(home.resolve("store").toString());
        store.setStorePathCommitLog(home.resolve("store/commitlog").toString());
        // The commit-log file size is 16 * 1024 * 1024 = 16777216 bytes.
        store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        // The HA port is the broker port + 1, one of the neighbours freePort checked.
        store.setHaListenPort(port + 1);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        broker.initialize();
        broker.start();
    }

    /** A free port whose neighbours below (down to port - below) and port + 1 are free too. */
    private static int freePort(int below) throws IOException {
        // Loops until a candidate fits. The OS hands out a free port and the probe socket closes.
        // Then port - below and port + 1 are bound briefly, and if either bind fails a new port is
        // drawn.
        while (true) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // With below = 0 the first socket rebinds port itself, confirming it is still free.
            // Both sockets close on return.
            try (ServerSocket a = new ServerSocket(port - below); ServerSocket b = new ServerSocket(port + 1)) {
                return port;
            } catch (IOException taken) {
                // try another
            }
        }
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    /** Client properties of a group on this name server. */
    public Properties properties(String groupId) {
        Properties properties = new Properties();
        // Only the group and the name server address are set. No AccessKey or SecretKey goes in
        // here.
        properties.setProperty("GROUP_ID", groupId);
        properties.setProperty("NAMESRV_ADDR", namesrvAddr);
        return properties;
    }

    /** Creates the topics and registers them with the name server at once. */
    public void createTopics(String... topics) {
        for (String topic : topics) {
            // Each topic gets 4 read queues, 4 write queues and permission 6, which is read (4)
            // plus write (2).
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
        }
        // A forced, non-oneway registration, so the name server has the new routes when this
        // returns rather than after the next periodic heartbeat.
        broker.registerBrokerAll(true, false, true);
    }

    public void shutdown() {
        // The broker stops before the name server it registered with.
        broker.shutdown();
        namesrv.shutdown();
    }
}
