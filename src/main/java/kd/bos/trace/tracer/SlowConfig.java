/*
 * Reads a slow threshold for each span type on every call; an unset or non-integer property gives
 * 3000.
 */
package kd.bos.trace.tracer;

import kd.bos.util.ConfigurationUtil;

public final class SlowConfig {

    private SlowConfig() {
    }

    /**
     * 慢阈值（毫秒），按 span 类型配置 trace.slow.time.&lt;type&gt;，默认 3000
     */
    public static int getSlowTime(String type) {
        return ConfigurationUtil.getInteger("trace.slow.time." + type, 3000);
    }
}
