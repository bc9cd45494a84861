package metrics;

import app.metrics2.MetricNames;
import app.metrics2.MetricSet;
import app.metrics3.LongGaugeCollector;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The broker's metrics under the names of MetricNames, as MetricSet registers and the dashboard's
 * samplers read them.
 */
class BrokerMetricsTest {

    @Test
    void metric_set_registers_every_metric_under_its_own_name() {
        final MetricRegistry registry = new MetricRegistry();

        final MetricSet metrics = new MetricSet(registry);
        metrics.getMetricQ().inc(3);
        metrics.getMetricA().mark();

        assertEquals(3, registry.getCounters().get(MetricNames.METRIC_Q.getName()).getCount());
        assertEquals(1, registry.getMeters().get(MetricNames.METRIC_A.getName()).getCount());
        // a second set over the same registry shares the instances
        assertSame(metrics.getMetricQ(), new MetricSet(registry).getMetricQ());
    }

    @Test
    void the_queued_messages_sampler_reads_the_client_queue_size_gauge() throws Exception {
        final MetricRegistry registry = new MetricRegistry();
        registry.register(MetricNames.TOTAL_QUEUE_SIZE.metricName(), (Gauge<Long>) () -> 42L);

        assertEquals(42L, new LongGaugeCollector(registry).collect().get());
        assertEquals(0L, new LongGaugeCollector(new MetricRegistry()).collect().get());
    }
}
