/*
 * Keeps a per-thread stack of spans. Building one makes it current and keeps the previous current
 * span as its parent. close restores the parent and logs the trace id, type, name, cost and tags.
 */
package kd.bos.trace.tracer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No trace collector exists here, so a closed span is reported as one log line.
 */
public class TraceSpanImpl implements TraceSpan {

    private static final Logger logger = LoggerFactory.getLogger(TraceSpanImpl.class);

    private static final ThreadLocal<TraceSpanImpl> CURRENT = new ThreadLocal<>();

    /**
     * Field initializers run before the constructor body, so this reads the previous current span.
     */
    private final TraceSpanImpl parent = CURRENT.get();

    /**
     * Captured at creation; a later change of the thread's trace id does not affect this span.
     */
    private final String traceId = TraceIdUtil.getCurrentTraceId();

    private final String type;

    private final String name;

    private final long startMillis = System.currentTimeMillis();

    private final Map<String, String> tags = new LinkedHashMap<>();

    /**
     * -1 marks an open span; close stores the final cost here.
     */
    private int cost = -1;

    public TraceSpanImpl(String type, String name) {
        this.type = type;
        this.name = name;
        CURRENT.set(this);
    }

    public static TraceSpan getCurrent() {
        return CURRENT.get();
    }

    /**
     * A tag not forced is kept only while tracing is switched on.
     */
    @Override
    public void addTag(String key, String value, boolean force) {
        if (force || ConfigurationUtil.getBoolean("trace.enable", false)) {
            tags.put(key, value);
        }
    }

    @Override
    public int getCost() {
        // Example: a span open for 250 ms reports 250, and after close it keeps the value stored
        // then.
        return cost >= 0 ? cost : (int) (System.currentTimeMillis() - startMillis);
    }

    @Override
    public void close() {
        // A second close does nothing, so the span is logged once.
        if (cost >= 0) {
            return;
        }
        cost = getCost();
        // Closing out of order leaves a newer current span in place.
        if (CURRENT.get() == this) {
            CURRENT.set(parent);
        }
        logger.info("trace span: traceId={}, type={}, name={}, cost={}ms, tags={}", traceId, type, name, cost, tags);
    }

    @Override
    public Map<String, String> getInnerSpan() {
        return tags;
    }
}
