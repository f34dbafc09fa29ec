/*
 * A Dubbo cluster invoker that makes a single attempt. It checks the candidate list, has the load
 * balancer pick one provider and invokes it. Any RpcException propagates with no retry on another
 * provider.
 */
package com.valratix.fsframework.extend.dubbo.cluster;

import java.util.List;

import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Directory;
import org.apache.dubbo.rpc.cluster.LoadBalance;
import org.apache.dubbo.rpc.cluster.support.AbstractClusterInvoker;

/**
 * docker 集群调用：由负载均衡选出一个提供者并调用
 */
public class DockerClusterInvoker<T> extends AbstractClusterInvoker<T> {

    public DockerClusterInvoker(Directory<T> directory) {
        super(directory);
    }

    @Override
    protected Result doInvoke(Invocation invocation, List<Invoker<T>> invokers, LoadBalance loadbalance) throws RpcException {
        checkInvokers(invokers, invocation);
        // The null selected-list means no invoker is excluded as already tried.
        Invoker<T> invoker = select(loadbalance, invocation, invokers, null);
        return invoker.invoke(invocation);
    }
}
