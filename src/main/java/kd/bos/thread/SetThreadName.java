package kd.bos.thread;

public final class SetThreadName {

    private static final String TRACE_ID_SEPARATOR = "|traceId=";

    private SetThreadName() {
    }

    /**
     * The id of an earlier request is cut off first, so a pooled thread carries only the current
     * one.
     */
    public static void setTraceId(String traceId) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        int index = name.indexOf(TRACE_ID_SEPARATOR);
        if (index >= 0) {
            name = name.substring(0, index);
        }
        thread.setName(name + TRACE_ID_SEPARATOR + traceId);
    }
}
