/*
 * Stacks light spans per thread. create makes a span current and keeps the previous one as its
 * parent. close puts the parent back and adds the elapsed milliseconds to TraceStatistics under
 * the span's type.
 */
package kd.bos.trace.tracer;

import java.util.HashMap;
import java.util.Map;

/**
 * 内存中的明细耗时 span，关闭时计入线程的 TraceStatistics
 */
public class MemSpanTrace {

    private static final ThreadLocal<MemSpanTrace> CURRENT = new ThreadLocal<>();

    /**
     * Captured on the creating thread; close sets the current span of whichever thread calls it.
     */
    private final MemSpanTrace parent = CURRENT.get();

    private final String type;

    private final String name;

    private final long startMillis = System.currentTimeMillis();

    private final Map<String, String> tags = new HashMap<>();

    private MemSpanTrace(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public static MemSpanTrace create(String type, String name) {
        MemSpanTrace span = new MemSpanTrace(type, name);
        CURRENT.set(span);
        return span;
    }

    public static MemSpanTrace getCurrent() {
        return CURRENT.get();
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void close() {
        // Each call records again, so a span closed twice counts twice.
        CURRENT.set(parent);
        TraceStatistics.add(type, System.currentTimeMillis() - startMillis);
    }
}
