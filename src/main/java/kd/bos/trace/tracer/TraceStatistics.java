/*
 * Keeps, for each thread, counts and summed costs by span type for the thread's current trace.
 * MemSpanTrace.close feeds it, and getThreadTraceStatistic renders it as HTML-like text.
 */
package kd.bos.trace.tracer;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;

import kd.bos.trace.util.TraceIdUtil;

/**
 * Per thread, the count and total cost of each type of mem span closed in its current trace.
 */
public final class TraceStatistics {

    /**
     * Weak keys drop an entry once its thread is garbage collected; the synchronized wrapper
     * guards only the map, not each Statistic.
     */
    private static final Map<Thread, Statistic> STATISTICS = Collections.synchronizedMap(new WeakHashMap<>());

    private TraceStatistics() {
    }

    static void add(String type, long cost) {
        Thread thread = Thread.currentThread();
        String traceId = TraceIdUtil.getCurrentTraceId();
        Statistic statistic = STATISTICS.get(thread);
        // A new trace id on the thread drops the old totals, so the numbers never mix two traces;
        // a null id equals a null id.
        if (statistic == null || !Objects.equals(statistic.traceId, traceId)) {
            statistic = new Statistic(traceId);
            STATISTICS.put(thread, statistic);
        }
        long[] countAndCost = statistic.types.computeIfAbsent(type, k -> new long[2]);
        // Slot 0 counts closes and slot 1 sums the milliseconds.
        countAndCost[0]++;
        countAndCost[1] += cost;
    }

    /**
     * "&nbsp;" stands for a space and "<br>" ends a line; "" when there is nothing.
     */
    public static String getThreadTraceStatistic(Thread thread) {
        Statistic statistic = STATISTICS.get(thread);
        // For another thread, its last recorded totals are shown whatever their trace; for the
        // caller's own thread, only if they belong to its current trace.
        if (statistic == null || (thread == Thread.currentThread()
                && !Objects.equals(statistic.traceId, TraceIdUtil.getCurrentTraceId()))) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Types come out sorted. Example: SQL costs of 12 and 8 and an RPC cost of 5 give
        // "RPC:&nbsp;count=1,&nbsp;cost=5ms<br>SQL:&nbsp;count=2,&nbsp;cost=20ms<br>".
        statistic.types.forEach((type, countAndCost) -> sb.append(type).append(":&nbsp;count=").append(countAndCost[0])
                .append(",&nbsp;cost=").append(countAndCost[1]).append("ms<br>"));
        return sb.toString();
    }

    private static class Statistic {
        private final String traceId;
        private final Map<String, long[]> types = new TreeMap<>();

        Statistic(String traceId) {
            this.traceId = traceId;
        }
    }
}
