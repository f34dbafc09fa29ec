/*
 * Supplies a Dubbo Cluster whose join wraps the given directory in a new DockerClusterInvoker, so
 * calls over that directory go through that invoker.
 */
package com.valratix.fsframework.extend.dubbo.cluster;

import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Cluster;
import org.apache.dubbo.rpc.cluster.Directory;

public class DockerCluster implements Cluster {

    public static final String NAME = "docker";

    @Override
    public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
        return new DockerClusterInvoker<>(directory);
    }

}
