/*
 * Holds the shared settings and helpers that the counter, gauge and histogram wrappers rely on:
 * the metric name prefix, the system label names, the length and count limits, and the global
 * count of created collectors. It also reads the system label values for the current process and
 * request. The monitoring switch is read from system properties on every call, first globally and
 * then per tenant, so changes apply without a restart. Tenant lookup works through reflection and
 * falls back to an empty string.
 */
package kd.bos.monitor.sdk;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MonitorSDKUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorSDKUtils.class);

    /**
     * Put in front of every metric name at build time, so the name "orders" is registered as
     * b_orders.
     */
    public static final String KEY_SUFFIX = "b_";

    /**
     * ------------------------------------------ 标签 ------------------------------------------*
     */
    public static final String LABEL_APP_NAME = "appName";

    public static final String LABEL_INSTANCE_ID =  "instanceId";

    public static final String LABEL_IP =  "ip";

    public static final String LABEL_TENANT_ID =  "tenantId";

    public static final String LABEL_CLUSTER_NAME =  "clusterName";

    /**
     * 每个指标允许使用的自定义标签的数量，最多允许指定5个标签
     */
    public static final int MAX_TOTAL_CUSTOM_LABELS = 5;

    /**
     * ------------------------------------------ 开关 ------------------------------------------
     */
    public static final String MONITOR_BIZ_ENABLE_KEY = "monitor.biz.enable";

    /**
     * 指标压缩开关
     */
    public static final String MONITOR_BIZ_METRICS_COMP_DISABLE_KEY = "monitor.biz.compression.disable";

    /**
     * 系统标签名称
     */
    public static final String[] SYS_LABEL_NAMES = new String[]{
            LABEL_APP_NAME, LABEL_INSTANCE_ID, LABEL_IP, LABEL_TENANT_ID, LABEL_CLUSTER_NAME
    };

    /**
     * ------------------------------------------ 最大长度 ------------------------------------------
     */
    public static final int NAME_MAX_LENGTH = 100;

    public static final int HELP_MAX_LENGTH = 200;

    public static final int LABEL_NAME_MAX_LENGTH = 100;

    public static final int LABEL_VALUE_MAX_LENGTH = 100;

    /**
     * Not final, so it can be changed at run time. The builders stop registering once
     * TOTAL_COLLECTOR reaches this value, and the counter never goes down here.
     */
    public static int MAX_TOTAL_COLLECTOR = 1000;

    /**
     * 全局已创建的采集器数量
     */
    public static final AtomicInteger TOTAL_COLLECTOR = new AtomicInteger(0);

    static String getAppName() {
        return Instance.getAppName();
    }

    static String getInstanceId() {
        return Instance.getInstanceId();
    }

    /**
     * Falls back to an empty string when the local host cannot be resolved, so the ip label is
     * then empty.
     */
    static String getIp() {
        String ret = "";
        try {
            ret = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.debug(e.getMessage());
        }
        return ret;
    }

    /**
     * Looks up the request context by reflection at run time. An empty string comes back when the
     * class is missing, there is no current context or any call fails.
     */
    public static String getTenantId() {
        try {
            Class<?> requestContextClass = Class.forName("kd.bos.context.RequestContext");
            Method methodGet = requestContextClass.getMethod("get");
            Object tenantObject = methodGet.invoke(null);
            Method methodTenantId = tenantObject.getClass().getMethod("getTenantId");
            return (String) methodTenantId.invoke(tenantObject);
        } catch (Exception e) {
            return "";
        }
    }

    /***
     * 获取SDK开关，默认开启；系统属性未配置时按租户级配置判断
     */
    static boolean bizMonitorEnable() {
        // Enabled by default. A global property switches monitoring off only when it is exactly
        // "false", and any other value, even "no", keeps it on. Without a global property, the
        // tenant-scoped key decides: for tenant t1, t1_monitor.biz.enable=false switches
        // monitoring off for t1 requests only.
        boolean isEnable = true;
        try {
            String enableValue = System.getProperty(MONITOR_BIZ_ENABLE_KEY);
            if (enableValue != null) {
                isEnable = !"false".equals(enableValue);
            } else {
                String tenantId = getTenantId();
                if (!StringUtils.isEmpty(tenantId)) {
                    String monitorBizEnableKey = tenantId + "_" + MONITOR_BIZ_ENABLE_KEY;
                    enableValue = System.getProperty(monitorBizEnableKey);

                    if ("false".equals(enableValue)) {
                        isEnable = false;
                    }
                }
            }
        }catch (Exception e) {
            LOGGER.debug("isBizMonitorEnabled failed", e);
        }

        return isEnable;
    }

    /**
     * 如果数组中的字符串超过指定最大长度，进行截断，否则，保留原样
     *
     * @param array     字符串数组
     * @param maxLength 最大长度
     */
    public static void truncateStrings(String[] array, int maxLength) {
        // Replaces entries of the passed array in place and skips null entries. A null array does
        // nothing.
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            String str = array[i];
            if (str != null && str.length() > maxLength) {
                array[i] = str.substring(0, maxLength);
            }
        }
    }

    /**
     * 如果字符串超过指定最大长度，进行截断，否则，保留原样
     *
     * @param str       字符串
     * @param maxLength 最大长度
     */
    public static String truncateString(String str, int maxLength) {
        // Cuts by UTF-16 char count: a 150-character name with limit 100 keeps its first 100
        // chars, and null comes back as null.
        if (str == null) {
            return null;
        }

        if (str.length() > maxLength) {
            return str.substring(0, maxLength);
        } else {
            return str;
        }
    }
}
