/*
 * Checks that APICallData.data2map copies the call fields set on it and adds collectionTime plus a
 * timestamp string for that time in the +0800 zone.
 */
package kd.bos.trace.reporter.apicall;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.Test;

public class APICallDataTest {

    @Test
    public void data2mapAddsCallFieldsAndShanghaiTimestamp() throws Exception {
        APICallData data = new APICallData();
        data.setTraceId("1a2b");
        data.setDurationMicros(1500L);
        data.setAppName("app1");
        data.setDestInstance("inst2");
        Map<String, Object> map = data.data2map();
        assertEquals("1a2b", map.get("traceId"));
        assertEquals(1500L, map.get("durationMicros"));
        assertEquals("app1", map.get("appName"));
        assertEquals("inst2", map.get("destInstance"));
        assertEquals(data.getCollectionTime(), map.get("collectionTime"));
        String timestamp = (String) map.get("timestamp");
        // The Z pattern writes the zone offset as the last five characters, so +0800 pins the
        // zone; parsing the string back must give collectionTime to the millisecond.
        assertEquals("+0800", timestamp.substring(timestamp.length() - 5));
        assertEquals(data.getCollectionTime(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(timestamp).getTime());
    }
}
