/*
 * Keeps a separate key-value map for each thread, created empty on first use; entries stay until
 * they are overwritten.
 */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程上下文携带的键值
 */
public final class ThreadTruck {

    private static final ThreadLocal<Map<String, Object>> TRUCK = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static Object get(String key) {
        return TRUCK.get().get(key);
    }

    public static void put(String key, Object value) {
        // A null value is stored too, so get returns null afterwards.
        TRUCK.get().put(key, value);
    }
}
