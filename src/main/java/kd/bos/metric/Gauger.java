/*
 * Dropwizard gauge whose value comes from a replaceable supplier; it reads null until a supplier
 * is set.
 */
package kd.bos.metric;

import java.util.function.Supplier;

import com.codahale.metrics.Gauge;

public class Gauger<T> implements Gauge<T> {

    private volatile Supplier<T> valueSupplier;

    public void setValueSupplier(Supplier<T> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    @Override
    public T getValue() {
        // Read once, so the null check and the call use the same supplier even if another thread
        // replaces it meanwhile.
        Supplier<T> supplier = valueSupplier;
        return supplier == null ? null : supplier.get();
    }
}
