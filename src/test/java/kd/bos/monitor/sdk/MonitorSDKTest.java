/*
 * Checks the monitoring SDK against the Prometheus default registry: counter, gauge and histogram
 * values under the system labels, the global and per-tenant switches, the collector cap, name and
 * label limits, and scheduled handlers. All tests share the registry, so each test uses its own
 * metric names.
 */
package kd.bos.monitor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.prometheus.client.CollectorRegistry;
import kd.bos.thread.ThreadTruck;

import org.junit.After;
import org.junit.Test;

public class MonitorSDKTest {

    static {
        // Set in a static block so they are in place before any test reads them; sample() expects
        // these values as system labels.
        System.setProperty("appName", "app1");
        System.setProperty("instanceId", "inst1");
        System.setProperty("clusterName", "cluster1");
    }

    @After
    public void tearDown() {
        System.clearProperty(MonitorSDKUtils.MONITOR_BIZ_ENABLE_KEY);
        System.clearProperty("t1_" + MonitorSDKUtils.MONITOR_BIZ_ENABLE_KEY);
        // A null "rcinfo" makes RequestContext.get give null, so the next test starts without a
        // tenant.
        ThreadTruck.put("rcinfo", null);
    }

    /**
     * Sample value under the system labels of this thread's tenant, plus one custom label name and
     * value when given.
     */
    private static Double sample(String name, String... customLabel) {
        List<String> names = new ArrayList<>(Arrays.asList(MonitorSDKUtils.SYS_LABEL_NAMES));
        // Values must follow the order of SYS_LABEL_NAMES. getSampleValue gives null when no
        // sample matches, which the tests use to assert absence.
        List<String> values = new ArrayList<>(Arrays.asList("app1", "inst1", MonitorSDKUtils.getIp(), MonitorSDKUtils.getTenantId(), "cluster1"));
        if (customLabel.length == 2) {
            names.add(customLabel[0]);
            values.add(customLabel[1]);
        }
        return CollectorRegistry.defaultRegistry.getSampleValue(name, names.toArray(new String[0]), values.toArray(new String[0]));
    }

    @Test
    public void counterCountsUnderSystemAndCustomLabels() {
        KDCounter counter = KDCounter.build("t_orders", "orders");
        counter.inc();
        counter.inc(2);
        // Names gain the prefix b_ and counters the suffix _total: 1 + 2 = 3.
        assertEquals(3.0, sample("b_t_orders_total"), 0);

        KDCounter byType = KDCounter.build("t_orders_by_type", "orders by type", "type");
        byType.labels("web").inc();
        byType.inc();
        byType.inc(2);
        // The unlabelled calls are expected to count under type=web too: 1 + 1 + 2 = 4.
        assertEquals(4.0, sample("b_t_orders_by_type_total", "type", "web"), 0);

        // An empty name or a null help text gives no collector.
        assertNull(KDCounter.build("", "help").getCounter());
        assertNull(KDCounter.build("t_no_help", null).getCounter());
    }

    @Test
    public void gaugeHoldsValue() {
        KDGauge gauge = KDGauge.build("t_queue", "queue size");
        gauge.set(5);
        gauge.inc();
        gauge.dec(2);
        // 5 + 1 - 2 = 4.
        assertEquals(4.0, sample("b_t_queue"), 0);

        KDGauge byName = KDGauge.build("t_queue_by_name", "queue size by name", "queue");
        byName.labels("q1").set(7);
        byName.set(8);
        byName.inc();
        byName.inc(3);
        byName.dec();
        byName.dec(2);
        // After set(8): 8 + 1 + 3 - 1 - 2 = 9.
        assertEquals(9.0, sample("b_t_queue_by_name", "queue", "q1"), 0);
    }

    @Test
    public void histogramUsesGivenBuckets() {
        KDHistogram histogram = KDHistogram.build("t_cost", "cost", new double[]{1, 10});
        histogram.observe(0.5);
        histogram.observe(5);
        histogram.startTimer().observeDuration();
        // 0.5 and the near-zero timer fall under le=1.0; buckets are cumulative, so le=10.0 also
        // counts the 5.
        assertEquals(2.0, sample("b_t_cost_bucket", "le", "1.0"), 0);
        assertEquals(3.0, sample("b_t_cost_bucket", "le", "10.0"), 0);
        assertEquals(3.0, sample("b_t_cost_count"), 0);
        // The sum is 0.5 + 5 plus the tiny timer duration, hence the tolerance of 0.1.
        assertEquals(5.5, sample("b_t_cost_sum"), 0.1);

        KDHistogram.build("t_cost_by_api", "cost by api", "api").labels("a1").observe(20);
        assertEquals(20.0, sample("b_t_cost_by_api_sum", "api", "a1"), 0);
    }

    @Test
    public void switchOffMakesBuildsAndUpdatesDoNothing() {
        KDCounter counter = KDCounter.build("t_switched", "switched");
        System.setProperty(MonitorSDKUtils.MONITOR_BIZ_ENABLE_KEY, "false");
        counter.inc();
        assertNull(KDCounter.build("t_off", "off").getCounter());
        System.clearProperty(MonitorSDKUtils.MONITOR_BIZ_ENABLE_KEY);
        // Null shows that the inc made while the switch was off created no sample at all.
        assertNull(sample("b_t_switched_total"));
    }

    @Test
    public void tenantSwitchAndTenantLabel() {
        // The test expects the switch key, prefixed with a tenant id and an underscore, to turn
        // monitoring off for that tenant only.
        System.setProperty("t1_" + MonitorSDKUtils.MONITOR_BIZ_ENABLE_KEY, "false");
        ThreadTruck.put("rcinfo", Collections.singletonMap("tenantId", "t1"));
        assertNull(KDGauge.build("t_tenant_off", "tenant off").getGauge());

        ThreadTruck.put("rcinfo", Collections.singletonMap("tenantId", "t2"));
        KDCounter counter = KDCounter.build("t_tenant_on", "tenant on");
        counter.inc();
        assertEquals("t2", MonitorSDKUtils.getTenantId());
        assertEquals(1.0, sample("b_t_tenant_on_total"), 0);
    }

    @Test
    public void collectorCapStopsBuilds() {
        int cap = MonitorSDKUtils.MAX_TOTAL_COLLECTOR;
        // Setting the cap to the current count makes the next build exceed it; the finally block
        // restores it because the field is shared static state.
        MonitorSDKUtils.MAX_TOTAL_COLLECTOR = MonitorSDKUtils.TOTAL_COLLECTOR.get();
        try {
            assertNull(KDCounter.build("t_capped", "capped").getCounter());
        } finally {
            MonitorSDKUtils.MAX_TOTAL_COLLECTOR = cap;
        }
    }

    @Test
    public void namesAreTruncatedAndCustomLabelsCapped() {
        char[] longName = new char[150];
        Arrays.fill(longName, 'n');
        KDCounter counter = KDCounter.build(new String(longName), "long", "l1", "l2", "l3", "l4", "l5", "l6", "l7");
        assertNotNull(counter.getCounter());
        counter.labels("1", "2", "3", "4", "5", "6", "7").inc();
        // 150 characters become 102, which matches 100 kept after the two-character b_ prefix.
        assertEquals(102, counter.getCounter().collect().get(0).name.length());
        // Five system labels plus seven custom ones would make 12; 10 means only five custom
        // labels are kept.
        assertEquals(10, counter.getCounter().collect().get(0).samples.get(0).labelNames.size());
    }

    @Test
    public void scheduledHandlersRunRepeatedlyFirstWinsAndErrorsAreContained() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger later = new AtomicInteger();
        // A handler that always throws must not stop the others.
        ScheduledCollector.registerHandler("t.throwing", () -> {
            throw new IllegalStateException("broken handler");
        });
        ScheduledCollector.registerHandler("t.counting", runs::incrementAndGet);
        // Same name as the handler above: the first registration stays and this one never runs.
        ScheduledCollector.registerHandler("t.counting", later::incrementAndGet);
        // Polls every 50 ms, at most 100 times (about 5 s), until three runs have been counted.
        for (int i = 0; i < 100 && runs.get() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(true, runs.get() >= 3);
        assertEquals(0, later.get());
    }
}
