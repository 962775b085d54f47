/*
 * Holds each thread's trace id as a string, null until set; createTraceId makes a random id and
 * sets it.
 */
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

public final class TraceIdUtil {

    private static final ThreadLocal<String> CURRENT_TRACE_ID = new ThreadLocal<>();

    private TraceIdUtil() {
    }

    /**
     * A new random non-negative id, made the current trace id of this thread.
     */
    public static long createTraceId() {
        // Clearing the sign bit keeps the id within 0..Long.MAX_VALUE, so its hex has at most 16
        // digits and the first is below 8.
        long id = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
        setCurrentTraceId(idToHex(id));
        return id;
    }

    public static String idToHex(long id) {
        // Lower-case with no leading zeros: 255 gives "ff".
        return Long.toHexString(id);
    }

    public static void setCurrentTraceId(String traceId) {
        CURRENT_TRACE_ID.set(traceId);
    }

    public static String getCurrentTraceId() {
        return CURRENT_TRACE_ID.get();
    }
}
