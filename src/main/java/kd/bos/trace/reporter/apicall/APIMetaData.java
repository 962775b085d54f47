/*
 * Holds a trace id and the time the object was built, and turns them into a map for reporting.
 */
package kd.bos.trace.reporter.apicall;

import java.util.HashMap;
import java.util.Map;

/**
 * API调用元数据
 */
public class APIMetaData {

    private String traceId;

    /**
     * 采集时间（毫秒），数据生成时记录
     */
    private final long collectionTime = System.currentTimeMillis();

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    /**
     * Builds a new map on each call; traceId may be null in it.
     */
    public Map<String, Object> data2map() {
        Map<String, Object> map = new HashMap<>();
        map.put("traceId", getTraceId());
        map.put("collectionTime", collectionTime);
        return map;
    }
}
