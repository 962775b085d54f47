/*
 * Checks SlowLogger's static entry points: log hands the message to whichever instance is
 * installed, and count raises a counter per type unless the monitor switch property is false.
 * Counters are read before and after through TestSupport.total, so each assertion holds whatever
 * earlier tests have already counted.
 */
package kd.bos.slowlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.TestSupport;

import org.junit.Test;

public class SlowLoggerTest {

    @Test
    public void logReachesInstanceAndCountsByType() throws Exception {
        List<String> messages = new ArrayList<>();
        // The anonymous subclass keeps what log0 receives, so the plain-string call can be checked
        // directly without reading logger output.
        SlowLogger.setInstance(new SlowLogger() {
            @Override
            protected void log0(String message) {
                messages.add(message);
            }
        });
        SlowLogger.log("slow request");
        assertEquals(Collections.singletonList("slow request"), messages);

        String log = TestSupport.log(() -> SlowLogger.log("slow cost {}ms", 1200));
        assertTrue(log, log.contains("ERROR kd.bos.slowlog.SlowLogger - slow cost 1200ms"));

        for (String type : new String[]{"WEB", "RPC", "JDBC"}) {
            // The counter name is built from the lowercased type, e.g. RPC gives
            // b_slow_logger_rpc_total.
            String name = "b_slow_logger_" + type.toLowerCase() + "_total";
            double before = TestSupport.total(name);
            SlowLogger.count(type);
            assertEquals(before + 1, TestSupport.total(name), 0);
        }
    }

    @Test
    public void countingCanBeSwitchedOff() {
        double before = TestSupport.total("b_slow_logger_web_total");
        System.setProperty("SlowLogger.monitor.enable", "false");
        try {
            SlowLogger.count("WEB");
        } finally {
            // Cleared in finally so counting is on again for later tests even if count throws.
            System.clearProperty("SlowLogger.monitor.enable");
        }
        assertEquals(before, TestSupport.total("b_slow_logger_web_total"), 0);
    }
}
