/*
 * Holds one API call record: trace id, duration in microseconds, app name and target instance, on
 * top of the fields in APIMetaData. data2map turns the record into a key/value map by extending
 * the parent's map with these fields and a formatted timestamp.
 */
package kd.bos.trace.reporter.apicall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * API调用数据
 */
public class APICallData extends APIMetaData {

    /**
     * 链路traceId
     */
    private String traceId;
    /**
     * 调用消耗时间, 单位：微秒
     */
    private Long durationMicros;
    /**
     * 所属appName
     */
    private String appName;
    /**
     * 被调用目标的实例名称
     */
    private String destInstance;
    public Long getDurationMicros() { return durationMicros; }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setDurationMicros(Long durationMicros) { this.durationMicros = durationMicros; }

    public String getAppName() { return appName; }

    public void setAppName(String appName) { this.appName = appName; }

    public String getDestInstance() { return destInstance; }

    public void setDestInstance(String destInstance) { this.destInstance = destInstance; }

    /**
     * Starts from the parent's map, so parent keys with the same names are overwritten here.
     */
    @Override
    public Map<String, Object> data2map() {
        Map<String, Object> data2map = super.data2map();
        data2map.put("traceId", traceId);
        // 上报时间按 Asia/Shanghai 时区格式化
        SimpleDateFormat beijingDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // The timestamp comes from the parent's collection time in milliseconds, formatted with a
        // numeric zone offset, which is +0800 for this zone. A new SimpleDateFormat is built on
        // each call because instances are not thread-safe.
        beijingDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String beijingFormattedStr = beijingDateFormat.format(new Date(super.getCollectionTime()));
        data2map.put("timestamp", beijingFormattedStr);
        data2map.put("durationMicros", durationMicros);
        data2map.put("appName", appName);
        data2map.put("destInstance", destInstance);
        return data2map;
    }
}
