/*
 * Reads typed settings from system properties on each call and lets code observe keys. setProperty
 * writes a property and then runs that key's listeners in the order they were registered.
 */
package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置读取，配置项保存在系统属性中
 */
public final class ConfigurationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationUtil.class);

    /**
     * Each key has a copy-on-write list, so a listener added while setProperty iterates does not
     * disturb the loop.
     */
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        // "true" in any letter case, after trimming, gives true; any other text, such as "yes",
        // gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static Integer getInteger(String key, Integer defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Example: " 42 " gives 42; "4x" logs a warning and gives the default.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.warn("config {} is not an integer: {}", key, value);
            return defaultValue;
        }
    }

    /**
     * Hands the current value at once, and the new value on each later change of the key.
     */
    public static void observeInteger(String key, int defaultValue, Consumer<Integer> consumer) {
        consumer.accept(getInteger(key, defaultValue));
        // The listener ignores the passed value and reads the property again, so parsing and the
        // default work as on the first call.
        observeChange(key, (k, v) -> consumer.accept(getInteger(key, defaultValue)));
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // A listener registered twice runs twice.
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Called by a configuration source: the property is set first, then the key's observers are
     * told.
     */
    public static void setProperty(String key, String value) {
        // Set before notifying, so listeners that read the property see the new value; a null key
        // or value makes System.setProperty throw before any listener runs.
        System.setProperty(key, value);
        for (ConfigurationChangeListener listener : LISTENERS.getOrDefault(key, Collections.emptyList())) {
            try {
                listener.onChange(key, value);
            } catch (Exception e) {
                LOGGER.warn("config listener of " + key + " failed", e);
            }
        }
    }
}
