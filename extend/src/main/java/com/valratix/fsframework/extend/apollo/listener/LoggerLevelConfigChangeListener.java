/*
 * Applies Apollo config changes to Log4j logger levels at runtime. The listener method keeps only
 * changed keys that start with logger.level and skips entries that were deleted or whose value did
 * not change. It parses each new value as a Log4j level, then sets the root level for the bare key
 * or the named logger for a logger.level.<name> key.
 */
package com.valratix.fsframework.extend.apollo.listener;

import com.ctrip.framework.apollo.enums.PropertyChangeType;
import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfigChangeListener;
import com.valratix.fsframework.core.utils.LogUtil;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerLevelConfigChangeListener {

    private static final Logger log = LoggerFactory.getLogger(LoggerLevelConfigChangeListener.class);

    private static final String LOGGER_LEVEL_PREFIX = "logger.level";

    @ApolloConfigChangeListener
    public void loggerLevelChange(ConfigChangeEvent changeEvent) {
        Set<String> changeKeySet = changeEvent.changedKeys();
        Set<String> loggerChangeKeySet = changeKeySet.stream().filter(it -> it.startsWith(LOGGER_LEVEL_PREFIX)).collect(Collectors.toSet());
        for (String key : loggerChangeKeySet) {
            ConfigChange change = changeEvent.getChange(key);
            // Deleted keys are skipped, so removing a level entry leaves the logger at the level
            // it last had instead of resetting it.
            if (change == null || change.getChangeType().equals(PropertyChangeType.DELETED)) continue;

            String newValue = change.getNewValue();
            String oldValue = change.getOldValue();
            if (!newValue.equals(oldValue)) {
                String loggerName = "Root";
                // The value is upper-cased before lookup, so info and INFO both resolve to
                // Level.INFO.
                Level level = Level.getLevel(newValue.toUpperCase());
                // An unknown level name (a typo) is ignored, so the current level stays.
                if (level == null) {
                    LogUtil.warn(log, "{} 日志级别无效，忽略变更: {}", key, newValue);
                    continue;
                }
                if (key.equals(LOGGER_LEVEL_PREFIX)) {
                    Configurator.setRootLevel(level);
                } else {
                    // Example: the key logger.level.com.foo gives the logger name com.foo;
                    // loggerName stays Root only for the bare key, and is used by the log line
                    // below.
                    loggerName = key.replace(LOGGER_LEVEL_PREFIX + ".", "");
                    Configurator.setLevel(loggerName, level);
                }
                LogUtil.info(log, "{} 日志级别变更 {} to {}", loggerName, oldValue, newValue);
            }
        }
    }
}
