/*
 * Keeps a map of named update callbacks and runs every one of them on a single background thread,
 * with a fixed delay between rounds, starting once the class is loaded. Callers add callbacks
 * through registerHandler. A callback that throws is logged and does not stop the rest of the
 * round.
 */
package kd.bos.monitor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时任务采集器（单线程任务定期更新指标）
 */
public class ScheduledCollector {
    private static final Logger log = LoggerFactory.getLogger(ScheduledCollector.class);
    private static final Map<String, MetricUpdateHandler> UPDATE_HANDLER_MAP = new ConcurrentHashMap<>();
    private static int DELAY_MILLISECONDS = 3000;
    private static int INITIAL_DELAY_MILLISECONDS = 60000;
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    static {
        ConfigurationUtil.observeInteger("biz.monitor.delay.millisecond", 3000, v -> DELAY_MILLISECONDS = v);
        ConfigurationUtil.observeInteger("biz.monitor.initial.delay.millisecond", 60000, v -> INITIAL_DELAY_MILLISECONDS = v);

        // The two delay values are passed by value here, so later updates from the observers above
        // do not change the schedule that is already running.
        executor.scheduleWithFixedDelay(
            () -> UPDATE_HANDLER_MAP.forEach((k, handler) -> {
                if (handler != null) {
                    try {
                        handler.update();
                    } catch (Exception t) {
                        log.error("ScheduledCollector update error, metric from " + k, t);
                    }
                }
            }), INITIAL_DELAY_MILLISECONDS, DELAY_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    public static void registerHandler(String className, MetricUpdateHandler handler) {
        // The first handler registered under a name wins, and later registrations under the same
        // name are ignored. ConcurrentHashMap rejects a null name or handler with a
        // NullPointerException.
        UPDATE_HANDLER_MAP.putIfAbsent(className, handler);
    }

    @FunctionalInterface
    public interface MetricUpdateHandler {
        void update();
    }
}
