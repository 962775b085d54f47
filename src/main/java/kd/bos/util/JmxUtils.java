package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

public final class JmxUtils {

    private JmxUtils() {
    }

    /**
     * The attribute from the platform MBean server, null when it is absent or the read fails.
     */
    public static Object getAtt(String objectName, String attribute) {
        try {
            return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
        } catch (Exception e) {
            return null;
        }
    }
}
