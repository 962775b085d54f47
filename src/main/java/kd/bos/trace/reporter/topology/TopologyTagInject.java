/*
 * Puts topology tags into a span's tag map under fixed keys, and builds a client id from the
 * instance properties.
 */
package kd.bos.trace.reporter.topology;

import java.util.Map;

import kd.bos.instance.Instance;

/**
 * 拓扑标签：写入 span 的上报记录
 */
public final class TopologyTagInject {

    private TopologyTagInject() {
    }

    /**
     * Overwrites any earlier values of the three keys.
     */
    public static void setCompentTag(Map<String, String> inner, String address, String name, String type) {
        inner.put("component.address", address);
        inner.put("component.name", name);
        inner.put("component.type", type);
    }

    public static void setWebTag(Map<String, String> inner, String client, String destAppId) {
        inner.put("client", client);
        inner.put("destAppId", destAppId);
    }

    public static String getClient(String kind) {
        // Example: kind "web" with appName "app1" and instanceId "inst1" gives "web@app1@inst1".
        return kind + "@" + Instance.getAppName() + "@" + Instance.getInstanceId();
    }
}
