/*
 * Reads governance switches from system properties through ConfigurationUtil on every call, so a
 * changed property takes effect at once.
 */
package kd.bos.govern;

import kd.bos.util.ConfigurationUtil;

public final class GovernConfigs {

    private GovernConfigs() {
    }

    /**
     * 拓扑标签开关，默认关闭
     */
    public static boolean getTopologyEnable() {
        return ConfigurationUtil.getBoolean("trace.topology.enable", false);
    }
}
