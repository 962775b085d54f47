/*
 * Keeps one process-wide Dropwizard registry, published over JMX from class load, and hands out
 * metrics by name, creating each one on first request.
 */
package kd.bos.metric;

import java.util.function.Supplier;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

/**
 * 指标注册中心，指标通过 JMX 以 "kd.metrics" 域发布
 */
public final class MetricSystem {

    private static final MetricRegistry REGISTRY = new MetricRegistry();

    static {
        JmxReporter.forRegistry(REGISTRY).inDomain("kd.metrics").build().start();
    }

    private MetricSystem() {
    }

    public static Timer timer(String name) {
        // The registry returns the metric already under that name, so repeat calls share one
        // timer; a name already taken by another kind of metric fails.
        return (Timer) REGISTRY.timer(name, Timer::new);
    }

    public static Meter meter(String name) {
        return (Meter) REGISTRY.meter(name, Meter::new);
    }

    public static <T> Gauger<T> gauge(String name, Supplier<Gauger<T>> supplier) {
        // Only the first call for a name runs the supplier; later calls get that first Gauger.
        return REGISTRY.gauge(name, supplier::get);
    }
}
