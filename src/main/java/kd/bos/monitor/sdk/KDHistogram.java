/*
 * Wraps a Prometheus histogram so that timings and observed values can be recorded without ever
 * failing. build registers the histogram with the system label names, up to five custom names and
 * optional buckets. The nested Child and Timer types wrap the library objects and turn into no-ops
 * when they hold no delegate or when monitoring is switched off. Unlike the counter and gauge
 * wrappers, this class keeps no chosen child: startTimer and observe use the system values on each
 * call, and labels() returns a new Child each time.
 */
package kd.bos.monitor.sdk;

import io.prometheus.client.Histogram;

import java.util.Arrays;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最多支持5个自定义标签, 每个标签值的长度在100个字符以内, 超出部分将被截断
 */
public class KDHistogram {

    private static final Logger LOGGER = LoggerFactory.getLogger(KDHistogram.class);

    /**
     * Null when build returned early or registration failed; startTimer, observe and labels then
     * hand back no-op objects.
     */
    @Nullable
    private Histogram histogram;

    /**
     * Private, so instances are only created through the build overloads.
     */
    private KDHistogram() {
    }

    /**
     * An empty bucket array keeps the library's default buckets, and an empty name array registers
     * only the system label names.
     */
    public static KDHistogram build(String name, String help) {
        return build(name, help, new double[0], new String[0]);
    }

    public static KDHistogram build(String name, String help, double[] buckets) {
        return build(name, help, buckets, new String[0]);
    }

    public static KDHistogram build(String name, String help, String... labelNames) {
        return build(name, help, new double[0], labelNames);
    }


    /**
     * The checks run in order: switch, collector limit, then name and help. For example,
     * build("latency", "Latency", new double[]{0.1, 1}, "api") registers b_latency with two bucket
     * bounds and six label names.
     */
    public static KDHistogram build(String name, String help, double[] buckets, String... labelNames) {
        KDHistogram kdHistogram = new KDHistogram();

        if (!MonitorSDKUtils.bizMonitorEnable()) {
            return kdHistogram;
        }

        if (MonitorSDKUtils.TOTAL_COLLECTOR.get() >= MonitorSDKUtils.MAX_TOTAL_COLLECTOR) {
            LOGGER.debug("The number of Collectors has reached the maximum limit.");
            return kdHistogram;
        }

        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(help)) {
            LOGGER.warn("name or help is empty.");
            return kdHistogram;
        }

        name = MonitorSDKUtils.truncateString(name, MonitorSDKUtils.NAME_MAX_LENGTH);
        help = MonitorSDKUtils.truncateString(help, MonitorSDKUtils.HELP_MAX_LENGTH);

        try {
            Histogram.Builder builder = Histogram.build().name(MonitorSDKUtils.KEY_SUFFIX + name).help(help);

            //允许只添加标签名称,但不指定标签值
            if (labelNames != null && labelNames.length > 0) {
                if (labelNames.length > MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS) {
                    // Copying only oversized arrays means a shorter caller array has its entries
                    // shortened in place.
                    labelNames = Arrays.copyOf(labelNames, MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS);
                }
                MonitorSDKUtils.truncateStrings(labelNames, MonitorSDKUtils.LABEL_NAME_MAX_LENGTH);

                String[] finalLabelNames = Stream.concat(Stream.of(MonitorSDKUtils.SYS_LABEL_NAMES), Stream.of(labelNames))
                        .toArray(String[]::new);
                builder.labelNames(finalLabelNames);
            } else {
                builder.labelNames(MonitorSDKUtils.SYS_LABEL_NAMES);
            }

            // The library expects increasing bucket bounds and throws otherwise. The exception is
            // caught below, so histogram stays null.
            if (buckets != null && buckets.length > 0) {
                builder.buckets(buckets);
            }

            kdHistogram.histogram = builder.register();
        } catch (Exception exception) {
            LOGGER.debug("An exception that was encountered.", exception);
        }

        // Counted even when registration threw, so failures still use up the collector limit.
        MonitorSDKUtils.TOTAL_COLLECTOR.incrementAndGet();//successfully counted or not, will increase
        return kdHistogram;
    }


    /**
     * 如果采集器数量超过限制，返回不做任何统计的计时器
     */
    public Timer startTimer() {
        // This method does not check the switch itself; Child.startTimer does, and returns a timer
        // with no delegate when monitoring is off.
        if (histogram == null) {
            return new Child().startTimer();
        }

        try {
            // Uses only the five system values. A histogram built with custom label names
            // therefore throws on the count mismatch and falls back to the no-op timer below.
            return new Child(histogram.labels(
                    MonitorSDKUtils.getAppName(),
                    MonitorSDKUtils.getInstanceId(),
                    MonitorSDKUtils.getIp(),
                    MonitorSDKUtils.getTenantId(),
                    Instance.getClusterName()
            )).startTimer();
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }
        return new Child().startTimer();
    }

    /**
     * 如果采集器数量超过限制，不作任何处理
     */
    public void observe(double amt) {
        // Returns quietly when no histogram was registered. Otherwise the system-label child
        // records amt, as long as the switch is on at this point.
        if (histogram == null) {
            return;
        }

        try {
            new Child(histogram.labels(
                    MonitorSDKUtils.getAppName(),
                    MonitorSDKUtils.getInstanceId(),
                    MonitorSDKUtils.getIp(),
                    MonitorSDKUtils.getTenantId(),
                    Instance.getClusterName()
            )).observe(amt);
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }
    }


    /**
     * 如果采集器数量超过限制，将不作任何标签处理
     */
    public Child labels(String... labelValues) {
        // Returns a new Child on each call and leaves no state behind, so startTimer and observe
        // on this object keep using the system values.
        Child customLabelsChild = new Child();

        if (!MonitorSDKUtils.bizMonitorEnable() || histogram == null) {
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

            if (labelValues.length > MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS) {
                labelValues = Arrays.copyOf(labelValues, MonitorSDKUtils.MAX_TOTAL_CUSTOM_LABELS);
            }
            MonitorSDKUtils.truncateStrings(labelValues, MonitorSDKUtils.LABEL_VALUE_MAX_LENGTH);

            String[] labels = Stream.concat(Stream.of(sysLabels), Stream.of(labelValues))
                    .toArray(String[]::new);

            // The library throws if the value count differs from the registered names; the caller
            // then gets the empty Child, which records nothing.
            customLabelsChild = new Child(histogram.labels(labels));
        } catch (Exception e) {
            LOGGER.debug("An exception that was encountered.", e);
        }

        return customLabelsChild;
    }


    /**
     * Timer with no delegate is the no-op form handed out whenever timing cannot be recorded.
     */
    public static class Timer {

        private Histogram.Timer delegate;

        private Timer() {
        }

        private Timer(Histogram.Timer delegate) {
            this.delegate = delegate;
        }

        /**
         * Returns the elapsed seconds that the library recorded, or 0 when nothing was recorded.
         * The switch is checked when the timer stops, so turning monitoring off between start and
         * stop drops the sample.
         */
        public double observeDuration() {
            if (!MonitorSDKUtils.bizMonitorEnable() || delegate == null) {
                return 0;
            }

            try {
                return delegate.observeDuration();
            }catch (Exception e) {
                LOGGER.debug("An exception that was encountered.", e);
                return 0;
            }
        }
    }


    /**
     * Child without a delegate records nothing; labels() and the fallbacks in startTimer hand out
     * this form.
     */
    public static class Child {

        private Histogram.Child delegate;

        private Child() {
        }

        private Child(Histogram.Child child) {
            delegate = child;
        }

        /**
         * The timer starts here only if monitoring is on now; otherwise the returned timer has no
         * delegate and observeDuration gives 0.
         */
        public Timer startTimer() {
            if (MonitorSDKUtils.bizMonitorEnable() && delegate != null) {
                return new Timer(delegate.startTimer());
            }
            return new Timer();
        }

        /**
         * Checks the switch at each observation, so a Child kept by a caller stops recording as
         * soon as monitoring is turned off.
         */
        public void observe(double amt) {
            if (!MonitorSDKUtils.bizMonitorEnable() || delegate == null) {
                return;
            }

            try {
                delegate.observe(amt);
            } catch (Exception e) {
                LOGGER.debug("An exception that was encountered.", e);
            }
        }
    }
}
