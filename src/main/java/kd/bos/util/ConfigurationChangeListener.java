/*
 * Callback given a key and its new value after ConfigurationUtil.setProperty sets it.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
