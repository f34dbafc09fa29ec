/*
 * Samples Dubbo's executor pools on every RPC call that passes through this filter, on both the
 * provider and consumer sides, and then lets the call proceed. Executors are read from Dubbo's
 * default DataStore. Each ThreadPoolExecutor's counts are logged with the local host name and the
 * application name from the Spring Environment. Usage is the active-thread share of the maximum
 * pool size, and a warning is logged for each threshold that usage reaches. Monitoring errors are
 * only logged.
 */
package com.valratix.fsframework.extend.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.common.store.DataStore;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.valratix.fsframework.core.utils.LogUtil;
import com.valratix.fsframework.extend.util.SpringContextUtil;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Dubbo核心线程池监控
 *
 */
@Activate(group = {Constants.PROVIDER, Constants.CONSUMER}, order = -9999)
public class GlobalDubboThreadMonitorFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(GlobalDubboThreadMonitorFilter.class);


    public static final String DUBBO_THREADPOOL = "DUBBO.ThreadPoolExecutor";
    // Property key read from the Spring Environment on each invocation; if the property is
    // missing, the application name logs as null.
    private static  final String DUBBO_APPLICATION_NAME = "dubbo.application.name";

    /**
     * 使用率阈值
     * */
    private static int[] thresholdList = {50,55,60,65,70,75,80,85,90,95};

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            DataStore dataStore = ExtensionLoader.getExtensionLoader(DataStore.class).getDefaultExtension();
            Map<String, Object> executors = dataStore.get(Constants.EXECUTOR_SERVICE_COMPONENT_KEY);
            for (Map.Entry<String, Object> entry : executors.entrySet()) {
                ExecutorService executor = (ExecutorService) entry.getValue();
                // Other executor types are skipped because the counts below are read from
                // ThreadPoolExecutor.
                if (executor == null || !(executor instanceof ThreadPoolExecutor)) {
                    continue;
                }

                ThreadPoolExecutor tp = (ThreadPoolExecutor) executor;

                StringBuffer sb = new StringBuffer("\n");
                sb.append("activePoolSize: ").append(tp.getActiveCount()).append("\n");
                sb.append("maxPoolSize: ").append(tp.getMaximumPoolSize()).append("\n");
                sb.append("corePoolSize: ").append(tp.getCorePoolSize()).append("\n");
                sb.append("completedTask: ").append(tp.getCompletedTaskCount()).append("\n");
                sb.append("totalTaskCount: ").append(tp.getTaskCount());

                Environment environment = SpringContextUtil.getEnvironment();
                if (environment == null) {
                    // A null Environment ends the scan of all remaining executors, not just this
                    // one, and the invocation still proceeds.
                    break;
                }
                String dubboApplicationName = environment.getProperty(DUBBO_APPLICATION_NAME);

                LogUtil.info(log, "GlobalDubboThreadMonitorFilter invoke ip = {}, dubbo.application.name = {}, executor info {}",
                        RpcContext.getContext().getLocalHostName(),dubboApplicationName,sb.toString());

                // Float division avoids integer truncation; for example, 45 active of 50 maximum
                // gives 90.00 after half-up rounding to two decimals.
                double usageRate = new BigDecimal(tp.getActiveCount() / (float) tp.getMaximumPoolSize() * 100).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                // Each threshold reached gets its own warning, so a usage of 90.00 yields nine
                // warnings, for 50 through 90.
                for (int i = 0; i < thresholdList.length; i++) {
                    //活跃线程数/最大线程数*100%
                    if (usageRate >= thresholdList[i]) {
                        LogUtil.warn(log, "GlobalDubboThreadMonitorFilter invoke" + "EXCEED_" + thresholdList[i] + "{}%", sb.toString());
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(log, "GlobalDubboThreadMonitorFilter invoke", e);
        }
        // Sits after the try block so the call is forwarded even when monitoring throws.
        return invoker.invoke(invocation);
    }
}
