/*
 * Static front for spans: it creates them, tags the current one and finds it through
 * TraceSpanImpl's per-thread current span.
 */
package kd.bos.trace;

import kd.bos.trace.tracer.TraceSpanImpl;

public final class Tracer {

    private Tracer() {
    }

    /**
     * A new span, child of the current one, made current.
     */
    public static TraceSpan create(String type, String name, boolean force) {
        return new TraceSpanImpl(type, name);
    }

    public static void addTag(String key, String value, boolean force) {
        // Without a current span the tag is dropped silently.
        TraceSpan span = getCurrentSpan();
        if (span != null) {
            span.addTag(key, value, force);
        }
    }

    public static TraceSpan getCurrentSpan() {
        return TraceSpanImpl.getCurrent();
    }
}
