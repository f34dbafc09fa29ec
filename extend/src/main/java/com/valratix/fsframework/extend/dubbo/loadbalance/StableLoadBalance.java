/*
 * Picks a Dubbo provider by narrowing the invoker list with route tags before the inherited random
 * choice. The tag comes from the RpcContext attachment or, failing that, from the
 * dubbo.provider.parameters.route system property, which is then written back into the context.
 * Providers whose route URL parameter, or default.route when route is blank, equals the tag
 * ignoring case are kept. If there is no tag or no provider matches, the stable.route.tag property
 * is tried; if that also leaves nothing, the full list is used.
 */
package com.valratix.fsframework.extend.dubbo.loadbalance;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.beust.jcommander.internal.Lists;
import com.valratix.fsframework.core.utils.LogUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.cluster.loadbalance.RandomLoadBalance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  基于随机算法 + route TAG 的负载平衡实现
 *
 */
public class StableLoadBalance extends RandomLoadBalance {

    private static final Logger log = LoggerFactory.getLogger(StableLoadBalance.class);

    public static final String NAME = "stable";

    public static final String ROUTE_TAG_CONTEXT_KEY = "ROUTE_TAG_CONTEXT_KEY";

    public static final String STABLE_ROUTE_TAG_KEY = "stable.route.tag";
    public static final String DEFAULT_ROUTE_TAG_KEY = "dubbo.provider.parameters.route";

    private static final String DUBBO_DEFAULT_ROUTE_TAG_KEY = "default.route";
    private static final String DUBBO_ROUTE_TAG_KEY = "route";


    @Override
    public <T> Invoker<T> select(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        // Calls doSelect directly, so the route filtering below runs on every selection instead of
        // going through the inherited select.
        return doSelect(invokers, url, invocation);
    }

    @Override
    protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        LogUtil.debug(log, "doSelect >> 路由过滤开始 >> invokers = {}, invocation = {}", JSON.toJSONString(invokers), invocation);
        // 根据上下文路由TAG过滤
        String routeTagByContext = getRouteTagByContext();
        List<Invoker<T>> filteredInvokers = filterInvokersByContextRouteTag(invokers, routeTagByContext);
        // 上下文中没有，从环境变量中取
        if (StrUtil.isBlank(routeTagByContext) || filteredInvokers.isEmpty()) {
            filteredInvokers = filterInvokersByStableRouteTag(invokers);
        }
        // Example: A has route=gray and B has default.route=stable; a context tag of blue matches
        // neither, then stable.route.tag=stable keeps B; if nothing had matched, both A and B
        // would stay.
        invokers = filteredInvokers.isEmpty() ? invokers : filteredInvokers;
        LogUtil.debug(log, "doSelect >> 路由过滤结束 >> invokers = {}, invocation = {}", JSON.toJSONString(invokers), invocation);
        return super.doSelect(invokers, url, invocation);
    }

    /**
     *  根据稳定版本的 route Tag 过滤
     * @param invokers Invokers
     * @return List<Invoker<T>>
     */
    private <T> List<Invoker<T>> filterInvokersByStableRouteTag(List<Invoker<T>> invokers) {
        List<Invoker<T>> result = invokers.stream().filter(this::isStableRouteTag).collect(Collectors.toList());
        LogUtil.debug(log, "filterInvokersByStableRouteTag >> 根据 stable route tag 过滤 >> invokers = {}", JSON.toJSONString(invokers));
        return result;
    }

    /**
     *  判断是否为稳定版本
     */
    private <T> boolean isStableRouteTag(Invoker<T> it) {
        // The property is read on each call; when it is unset the expected tag is null, and since
        // getProviderRouteTagByDubboInvoker returns a non-null string, no invoker matches.
        return isMatchExpectRouteTag(it, System.getProperty(STABLE_ROUTE_TAG_KEY));
    }

    /**
     *  判断 routeTag 是否匹配
     */
    private <T> boolean isMatchExpectRouteTag(Invoker<T> it, String expectRouteTag) {
        return StrUtil.equalsIgnoreCase(getProviderRouteTagByDubboInvoker(it), expectRouteTag);
    }

    /**
     *  根据上下文中的 TAG 过滤
     */
    private <T> List<Invoker<T>> filterInvokersByContextRouteTag(List<Invoker<T>> invokers, String routeTagByContext) {
        // When the tag is blank this stays empty, which doSelect treats the same as no match and
        // falls back to the stable tag.
        List<Invoker<T>> result = Lists.newArrayList();
        if (StrUtil.isNotBlank(routeTagByContext)) {
            result = invokers.stream().filter(it -> isMatchExpectRouteTag(it, routeTagByContext)).collect(Collectors.toList());
        }
        LogUtil.debug(log, "doSelect >> 根据上下文路由 TAG 过滤调用列表 >> routeTagByContext = {}， result = {}", JSON.toJSONString(routeTagByContext), JSON.toJSONString(result));
        return result;
    }

    /**
     *  通过 dubboInvoker 获取提供器的路由 TAG
     */
    private <T> String getProviderRouteTagByDubboInvoker(Invoker<T> invoker) {
        if (Objects.isNull(invoker)) return "";
        URL url = invoker.getUrl();
        if (Objects.isNull(url)) return "";
        // 1. 当调用的 routeTag 不为空时, 通过 routeTag 获得，
        String routeTag = url.getParameter(DUBBO_ROUTE_TAG_KEY);
        // A non-blank route parameter takes priority; a missing or blank one falls through to
        // default.route, with an empty string when that is absent as well.
        if (StrUtil.isNotBlank(routeTag)) return routeTag;
        // 2. 为空即默认是路由 tag, 例如环境1 执行环境2 的 default.route
        return url.getParameter(DUBBO_DEFAULT_ROUTE_TAG_KEY, "");
    }

    /**
     *  通过上下文获得路由 TAG
     */
    private String getRouteTagByContext() {
        String result = RpcContext.getContext().getAttachment(ROUTE_TAG_CONTEXT_KEY);
        LogUtil.debug(log, "doSelect >> 获得上下文路由 TAG >> result = {}", result);
        // 上下路由文为空, 去环境变量中查询
        if (StrUtil.isBlank(result)) {
            // The property value is stored in the context attachment, so later lookups on the same
            // context find it there without reading the property again.
            result = System.getProperty(DEFAULT_ROUTE_TAG_KEY);
            if (StrUtil.isNotBlank(result)) {
                RpcContext.getContext().setAttachment(ROUTE_TAG_CONTEXT_KEY, result);
                LogUtil.debug(log, "doSelect >> 上下文路由 TAG 为空,从环境变量中取，并设置到上下文中 >> result = {}", result);
            }
        }
        return result;
    }

}
