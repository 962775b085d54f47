/*
 * Factory for a plain ThreadLocal whose get gives null on each thread until a value is set.
 */
package kd.bos.util;

public final class ThreadLocals {

    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
