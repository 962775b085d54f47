/*
 * Wraps the map that ThreadTruck holds under "rcinfo" for the calling thread, and reads the tenant
 * id from it.
 */
package kd.bos.context;

import java.util.Map;

import kd.bos.thread.ThreadTruck;

/**
 * 当前请求上下文，取自 ThreadTruck 的 "rcinfo"
 */
public class RequestContext {

    private final Map<String, String> rcinfo;

    private RequestContext(Map<String, String> rcinfo) {
        this.rcinfo = rcinfo;
    }

    @SuppressWarnings("unchecked")
    public static RequestContext get() {
        Object rcinfo = ThreadTruck.get("rcinfo");
        // A missing value, null or anything other than a Map gives null, not a context, so callers
        // must check the result.
        return rcinfo instanceof Map ? new RequestContext((Map<String, String>) rcinfo) : null;
    }

    public String getTenantId() {
        return rcinfo.getOrDefault("tenantId", "");
    }
}
