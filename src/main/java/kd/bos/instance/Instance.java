/*
 * Reads the process identity from system properties on every call; nothing is cached, so a
 * property set later is seen.
 */
package kd.bos.instance;

/**
 * 当前进程的实例标识，取自系统属性；未配置时为空串
 */
public final class Instance {

    private Instance() {
    }

    public static String getAppName() {
        return System.getProperty("appName", "");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", "");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "");
    }
}
