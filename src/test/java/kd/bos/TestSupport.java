/*
 * Test helpers: one sums samples in the Prometheus default registry, the other captures what is
 * written to System.err while an action runs.
 */
package kd.bos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

public final class TestSupport {

    public interface Action {
        void run() throws Exception;
    }

    /**
     * Sum of every sample of that name in the default registry.
     */
    public static double total(String sampleName) {
        double sum = 0;
        // Example: a counter with two label sets at 1 and 2 sums to 3; a name with no samples
        // gives 0.
        for (Collector.MetricFamilySamples family : Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples())) {
            for (Collector.MetricFamilySamples.Sample sample : family.samples) {
                if (sample.name.equals(sampleName)) {
                    sum += sample.value;
                }
            }
        }
        return sum;
    }

    /**
     * What the log (slf4j-simple writes to System.err) shows while the action runs.
     */
    public static String log(Action action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so each write reaches the buffer before it is read.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            action.run();
        } finally {
            // Restored even when the action throws; the exception then propagates, and the
            // captured text is neither returned nor echoed.
            System.setErr(err);
        }
        String log = out.toString("UTF-8");
        // Echoed to the real stream, so the output still shows in the console.
        err.print(log);
        return log;
    }
}
