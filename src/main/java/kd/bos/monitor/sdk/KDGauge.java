/*
 * Wraps a Prometheus gauge so business code can set, raise and lower a value without ever failing.
 * build registers the gauge under the shared name prefix, with the five system label names
 * followed by up to five custom ones. All later operations return quietly when monitoring is off,
 * no gauge was registered or the library throws. Until labels() succeeds, each update looks up the
 * child for the system label values read at that moment. After that, every update goes to the
 * child that labels() stored.
 */
package kd.bos.monitor.sdk;

import io.prometheus.client.Gauge;

import java.util.Arrays;
import java.util.stream.Stream;

import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最多支持5个自定义标签, 每个标签值的长度在100个字符以内, 超出部分将被截断
 */
public class KDGauge {

    private static final Logger LOGGER = LoggerFactory.getLogger(KDGauge.class);

    /**
     * Null when build returned early or registration failed; each method checks for this and does
     * nothing.
     */
    private Gauge gauge;

    /**
     * Becomes true after a successful labels() call. From then on set, inc and dec act on the
     * child that call returned, not the system-label child.
     */
    private boolean isSetSystemLabels = false;

    /**
     * Child from the most recent successful labels() call. A second labels() call replaces it, so
     * all later set, inc and dec calls move to the new label values.
     */
    private Gauge.Child labelsChild;

    /**
     * The switch, the collector limit and the non-empty name and help are checked in that order,
     * and any failure returns an instance whose gauge stays null. For example, build("queue",
     * "Queue size", "pool") registers b_queue with six label names, the system five first.
     */
    public static KDGauge build(String name, String help, String... labelNames) {
        KDGauge kdGauge = new KDGauge();

        if (!MonitorSDKUtils.bizMonitorEnable()) {
            return kdGauge;
        }

        if (MonitorSDKUtils.TOTAL_COLLECTOR.get() >= MonitorSDKUtils.MAX_TOTAL_COLLECTOR) {
            LOGGER.debug("The number of Collectors has reached the maximum limit.");
            return kdGauge;
        }

        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(help)) {
            LOGGER.warn("name or help is empty.");
            return kdGauge;
        }

        name = MonitorSDKUtils.truncateString(name, MonitorSDKUtils.NAME_MAX_LENGTH);
        help = MonitorSDKUtils.truncateString(help, MonitorSDKUtils.HELP_MAX_LENGTH);

        try {
            Gauge.Builder builder = Gauge.build().name(MonitorSDKUtils.KEY_SUFFIX + name).help(help);

            //允许只添加标签名称,但不指定标签值
            if (labelNames != null && labelNames.length > 0) {
                if (labelNames.length > MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS) {
                    // Only longer arrays are copied; for five or fewer names, the truncation below
                    // edits the caller's array in place.
                    labelNames = Arrays.copyOf(labelNames, MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS);
                }
                MonitorSDKUtils.truncateStrings(labelNames, MonitorSDKUtils.LABEL_NAME_MAX_LENGTH);

                String[] finalLabelNames = Stream.concat(Stream.of(MonitorSDKUtils.SYS_LABEL_NAMES), Stream.of(labelNames))
                        .toArray(String[]::new);
                builder.labelNames(finalLabelNames);
            } else {
                builder.labelNames(MonitorSDKUtils.SYS_LABEL_NAMES);
            }

            // Throws, for example, when the same name is already registered; the catch leaves
            // gauge null.
            kdGauge.gauge = builder.register();
        } catch (Exception exception) {
            LOGGER.debug("An exception that was encountered.", exception);
        }

        // Runs even after a failed registration, so failures also use up MAX_TOTAL_COLLECTOR.
        MonitorSDKUtils.TOTAL_COLLECTOR.incrementAndGet();//successfully counted or not, will increase
        return kdGauge;
    }

    public static KDGauge build(String name, String help) {
        return build(name, help, new String[0]);
    }

    /**
     * 如果采集器数量超过限制，将不作任何标签处理
     */
    public Gauge.Child labels(String... labelValues) {
        // Detached child returned when labelling is not possible; updates on it reach no exported
        // metric.
        Gauge.Child customLabelsChild = new Gauge.Child();

        if (!MonitorSDKUtils.bizMonitorEnable() || gauge == null) {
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

            // Values beyond five are dropped and long ones are cut to 100 characters. The system
            // values are then put in front, and the total must match the registered name count.
            // For example, a gauge built with pool takes labels("main") as six values; calling
            // labels() with no values on it throws and is only logged.
            if (labelValues.length > MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS) {
                labelValues = Arrays.copyOf(labelValues, MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS);
            }
            MonitorSDKUtils.truncateStrings(labelValues, MonitorSDKUtils.LABEL_VALUE_MAX_LENGTH);

            String[] labels = Stream.concat(Stream.of(sysLabels), Stream.of(labelValues))
                    .toArray(String[]::new);

            customLabelsChild = gauge.labels(labels);
            labelsChild = customLabelsChild;
            // From here on, set, inc and dec ignore the system-label child and write to
            // labelsChild.
            isSetSystemLabels = true;
        } catch (Exception exception) {
            LOGGER.debug("An exception that was encountered.", exception);
        }

        return customLabelsChild;
    }

    /**
     * 如果采集器数量超过限制，不作任何处理
     */
    public void set(double val) {
        if (!MonitorSDKUtils.bizMonitorEnable() || gauge == null) {
            return;
        }

        try {
            // The system values, including the tenant, are read on every call, so an unlabelled
            // gauge writes to a different child for each tenant context.
            if (!isSetSystemLabels) {
                String[] sysLabels = new String[]{
                        MonitorSDKUtils.getAppName(),
                        MonitorSDKUtils.getInstanceId(),
                        MonitorSDKUtils.getIp(),
                        MonitorSDKUtils.getTenantId(),
                        Instance.getClusterName()
                };

                // With custom label names registered, five values do not match the name count, so
                // the library throws and this update is only logged.
                gauge.labels(sysLabels).set(val);
            } else {
                labelsChild.set(val);
            }
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }
    }

    /**
     * 如果采集器数量超过限制，不作任何处理
     */
    public void inc() {
        if (!MonitorSDKUtils.bizMonitorEnable() || gauge == null) {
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

                // Raises the gauge by one for the child resolved at this moment.
                gauge.labels(sysLabels).inc();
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
        if (!MonitorSDKUtils.bizMonitorEnable() || gauge == null) {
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

                // A gauge accepts any amount, so a negative amt lowers the value.
                gauge.labels(sysLabels).inc(amt);
            } else {
                labelsChild.inc(amt);
            }
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }
    }

    /**
     * 如果采集器数量超过限制，不作任何处理
     */
    public void dec() {
        if (!MonitorSDKUtils.bizMonitorEnable() || gauge == null) {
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

                // Lowers the gauge by one; the same label rules apply as for inc.
                gauge.labels(sysLabels).dec();
            } else {
                labelsChild.dec();
            }
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }
    }

    /**
     * 如果采集器数量超过限制，不作任何处理
     */
    public void dec(double amt) {
        if (!MonitorSDKUtils.bizMonitorEnable() || gauge == null) {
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

                // A negative amt raises the value, because the library adds the opposite of amt.
                gauge.labels(sysLabels).dec(amt);
            } else {
                labelsChild.dec(amt);
            }
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }
    }

    /**
     * Null when build did not register a gauge.
     */
    public Gauge getGauge() {
        return gauge;
    }
}
