/*
 * Runs the monitoring features one after another in a single main method and prints what each
 * produced. It ends with every sample in the Prometheus default registry.
 */
package kd.bos.example;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.metric.MetricSystem;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.monitor.sdk.KDGauge;
import kd.bos.monitor.sdk.KDHistogram;
import kd.bos.monitor.sdk.ScheduledCollector;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.instrument.jdbc.JdbcInstrument;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JmxUtils;

/**
 * Plays the caller of the library: metrics, scheduled collection, slow logger, JDBC tracing on H2
 * in memory, request timeout switch and API call data. Run it as the README says.
 */
public class MonitorExample {

    public static void main(String[] args) throws Exception {
        KDCounter counter = KDCounter.build("example_requests", "Requests of the example", "type");
        counter.labels("web").inc(3);
        KDGauge gauge = KDGauge.build("example_queue", "Queue size of the example");
        gauge.set(5);
        // Leaves the gauge at 4, which the scheduled handler below raises by one on each run.
        gauge.dec();
        KDHistogram histogram = KDHistogram.build("example_cost", "Cost of the example", new double[]{10, 100});
        histogram.observe(42);
        // Records a second observation: the near-zero time between start and observe.
        histogram.startTimer().observeDuration();

        System.setProperty("monitor.biz.enable", "false");
        // MonitorSDKTest expects a build under this switch to give a null collector, so this
        // prints false.
        System.out.println("switched off, counter built: " + (KDCounter.build("example_off", "Off").getCounter() != null));
        // Cleared, so the builds and updates that follow are not affected.
        System.clearProperty("monitor.biz.enable");

        CountDownLatch updates = new CountDownLatch(2);
        ScheduledCollector.registerHandler("example", () -> {
            gauge.inc();
            updates.countDown();
        });
        // Waits up to 30 seconds for two runs, and prints false if they have not happened by then.
        System.out.println("scheduled handler ran twice: " + updates.await(30, TimeUnit.SECONDS));

        SlowLogger.setInstance(new SlowLogger() {
            @Override
            protected void log0(String message) {
                System.out.println("slow logger got: " + message);
            }
        });
        SlowLogger.log("example slow message");
        SlowLogger.count("RPC");

        try (KDConnection connection = JdbcInstrument.wrap(DriverManager.getConnection("jdbc:h2:mem:example"))) {
            // Binds the SQL function sleep to Thread.sleep, so the next statement takes about 200
            // ms.
            connection.createStatement().execute("create alias sleep for \"java.lang.Thread.sleep\"");
            connection.createStatement().execute("call sleep(200)");
            ThreadTruck.put("rcinfo", Collections.singletonMap("traceId", "1a2b3c"));
            // The table does not exist, so the driver throws. The exception passes through the
            // proxies unchanged and reaches the catch after the connection is closed.
            connection.createStatement().executeQuery("select * from t_missing");
        } catch (SQLException e) {
            System.out.println("database got: " + e.getMessage());
        }
        System.out.println("sql executed: " + MetricSystem.timer("kd.metrics.sql.execute").getCount()
                + ", max over JMX: " + JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute.max,type=gauges", "Value") + "ms");

        System.out.println("timeout handle: " + TimeoutHandleFactory.get().getClass().getSimpleName());
        // setProperty also runs this key's listeners, so the second print reflects anything that
        // reacted to the switch.
        ConfigurationUtil.setProperty("web.request.timeout.enable", "true");
        System.out.println("timeout handle: " + TimeoutHandleFactory.get().getClass().getSimpleName());

        APICallData data = new APICallData();
        data.setTraceId("1a2b3c");
        data.setDurationMicros(1500L);
        data.setAppName("example");
        data.setDestInstance("instance-2");
        System.out.println("api call data: " + data.data2map());

        for (Collector.MetricFamilySamples family : Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples())) {
            for (Collector.MetricFamilySamples.Sample sample : family.samples) {
                // Skips the creation-time samples that the Prometheus client reports beside each
                // metric.
                if (!sample.name.endsWith("_created")) {
                    System.out.println(sample.name + sample.labelValues + " " + sample.value);
                }
            }
        }
        // the scheduled collector's thread keeps running
        System.exit(0);
    }
}
