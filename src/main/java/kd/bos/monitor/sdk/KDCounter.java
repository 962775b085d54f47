/*
 * Wraps a Prometheus counter so that business code can count events without ever failing. build
 * registers a counter under the shared name prefix, with the five system label names followed by
 * up to five custom ones. Every operation returns quietly when monitoring is off, the collector
 * limit has been reached or the library throws; such failures are only logged at debug level.
 * Until labels() succeeds, inc looks up the child for the current system label values on each
 * call. After that, inc writes to the child that labels() returned.
 */
package kd.bos.monitor.sdk;

import io.prometheus.client.Counter;

import java.util.Arrays;
import java.util.stream.Stream;

import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最多支持5个自定义标签, 每个标签值的长度在100个字符以内, 超出部分将被截断
 */
public class KDCounter {

    private static final Logger LOGGER = LoggerFactory.getLogger(KDCounter.class);

    /**
     * Null when build returned early or registration threw; every method treats a null counter as
     * "do nothing".
     */
    private Counter counter;

    /**
     * Set by a successful labels() call. After that, inc() updates the child that call returned
     * instead of the system-label child.
     */
    private boolean isSetSystemLabels = false;

    private Counter.Child labelsChild;

    /**
     * The checks run in order: monitoring switch, collector limit, then non-empty name and help,
     * and any failure returns an instance with no counter. For example, build("orders", "Orders",
     * "type") registers b_orders with the names appName, instanceId, ip, tenantId, clusterName and
     * type.
     */
    public static KDCounter build(String name, String help, String... labelNames) {
        KDCounter kdCounter = new KDCounter();

        if (!MonitorSDKUtils.bizMonitorEnable()) {
            return kdCounter;
        }

        if (MonitorSDKUtils.TOTAL_COLLECTOR.get() >= MonitorSDKUtils.MAX_TOTAL_COLLECTOR) {
            LOGGER.debug("The number of Collectors has reached the maximum limit.");
            return kdCounter;
        }

        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(help)) {
            LOGGER.debug("name or help is empty.");
            return kdCounter;
        }

        name = MonitorSDKUtils.truncateString(name, MonitorSDKUtils.NAME_MAX_LENGTH);
        help = MonitorSDKUtils.truncateString(help, MonitorSDKUtils.HELP_MAX_LENGTH);

        try {
            Counter.Builder builder = Counter.build().name(MonitorSDKUtils.KEY_SUFFIX + name).help(help);

            //允许只添加标签名称,但不指定标签值
            if (labelNames != null && labelNames.length > 0) {
                if (labelNames.length > MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS) {
                    // Copying first leaves the caller's array untouched. When five or fewer names
                    // are passed, the truncation below shortens entries in the caller's own array
                    // instead.
                    labelNames = Arrays.copyOf(labelNames, MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS);
                }
                MonitorSDKUtils.truncateStrings(labelNames, MonitorSDKUtils.LABEL_NAME_MAX_LENGTH);

                String[] finalLabelNames = Stream.concat(Stream.of(MonitorSDKUtils.SYS_LABEL_NAMES), Stream.of(labelNames))
                        .toArray(String[]::new);
                builder.labelNames(finalLabelNames);
            } else {
                builder.labelNames(MonitorSDKUtils.SYS_LABEL_NAMES);
            }

            kdCounter.counter = builder.register();
        } catch (Exception exception) {
            LOGGER.debug("An exception that was encountered.", exception);
        }

        // Also reached when register threw, for example because the name was already registered,
        // so failed attempts still count toward the collector limit.
        MonitorSDKUtils.TOTAL_COLLECTOR.incrementAndGet();//successfully counted or not, will increase
        return kdCounter;
    }

    public static KDCounter build(String name, String help) {
        return build(name, help, new String[0]);
    }

    /**
     * 如果采集器数量超过限制，将不作任何标签处理
     */
    public Counter.Child labels(String... labelValues) {
        // A detached child that belongs to no registered counter. It is returned when nothing can
        // be labelled, so callers can still call inc on it without changing any exported metric.
        Counter.Child customLabelsChild = new Counter.Child();

        if (!MonitorSDKUtils.bizMonitorEnable() || counter == null) {
            return customLabelsChild;
        }

        try {
            String[] sysLabels = new String[]{
                    MonitorSDKUtils.getAppName(),
                    MonitorSDKUtils.getInstanceId(),
                    MonitorSDKUtils.getIp(),
                    MonitorSDKUtils.getTenantId(),
                    Instance.getClusterName()
            };

            // System values come first, in the same order as the names registered by build. The
            // total must equal the number of registered names, or the library throws and the
            // detached child is returned. For example, a counter built with the custom name type
            // needs labels("paid"), which makes six values.
            if (labelValues.length > MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS) {
                labelValues = Arrays.copyOf(labelValues, MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS);
            }
            MonitorSDKUtils.truncateStrings(labelValues, MonitorSDKUtils.LABEL_VALUE_MAX_LENGTH);

            String[] labels = Stream.concat(Stream.of(sysLabels), Stream.of(labelValues))
                    .toArray(String[]::new);

            customLabelsChild = counter.labels(labels);
            // Kept so that later inc calls on this object reuse these label values instead of
            // computing the system ones again.
            labelsChild = customLabelsChild;
            isSetSystemLabels = true;
        } catch (Exception exception) {
            LOGGER.debug("An exception that was encountered.", exception);
        }

        return customLabelsChild;
    }

    /**
     * 如果采集器数量超过限制，不作任何处理
     */
    public void inc() {
        if (!MonitorSDKUtils.bizMonitorEnable() || counter == null) {
            return;
        }

        try {
            // The system values are read on every call, so the tenant label follows the current
            // request context. If build registered custom label names, this five-value lookup has
            // the wrong count, and the resulting exception is only logged.
            if (!isSetSystemLabels) {
                String[] sysLabels = new String[]{
                        MonitorSDKUtils.getAppName(),
                        MonitorSDKUtils.getInstanceId(),
                        MonitorSDKUtils.getIp(),
                        MonitorSDKUtils.getTenantId(),
                        Instance.getClusterName()
                };

                counter.labels(sysLabels).inc();
            } else {
                labelsChild.inc();
            }
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }
    }

    /**
     * 如果采集器数量超过限制，不作任何处理
     */
    public void inc(double amt) {
        if (!MonitorSDKUtils.bizMonitorEnable() || counter == null) {
            return;
        }

        try {
            if (!isSetSystemLabels) {
                String[] sysLabels = new String[]{
                        MonitorSDKUtils.getAppName(),
                        MonitorSDKUtils.getInstanceId(),
                        MonitorSDKUtils.getIp(),
                        MonitorSDKUtils.getTenantId(),
                        Instance.getClusterName()
                };

                // Prometheus rejects a negative amount for a counter by throwing; the exception is
                // caught below and only logged.
                counter.labels(sysLabels).inc(amt);
            } else {
                labelsChild.inc(amt);
            }
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }
    }

    /**
     * Null when build did not register a counter.
     */
    public Counter getCounter() {
        return counter;
    }
}
