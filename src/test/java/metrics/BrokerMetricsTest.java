package metrics;

import app.metrics2.MetricNames;
import app.metrics2.MetricSet;
import app.metrics3.LongGaugeCollector;
import app.runtime.Main;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import app.guice.annotations.WorkerExecutor;
import com.google.common.util.concurrent.ListeningExecutorService;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import com.google.inject.Key;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static cluster.ClusterNodeTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The broker's metrics under the names of MetricNames, as the started program registers them and
 * the dashboard's samplers read them.
 */
class BrokerMetricsTest {

    @TempDir
    Path home;

    private Injector injector;

    @BeforeEach
    void start() throws Exception {
        injector = ClusterNodeTest.startProgram(home, "executor.sampling-rate=1");
    }

    @AfterEach
    void stop() {
        Main.stop(injector);
    }

    @Test
    void the_metric_set_and_the_worker_executor_count_in_the_program_registry() throws Exception {
        final MetricRegistry registry = injector.getInstance(MetricRegistry.class);

        final MetricSet metrics = injector.getInstance(MetricSet.class);
        metrics.getMetricQ().inc(3);
        metrics.getMetricA().mark();

        assertEquals(3, registry.getCounters().get(MetricNames.METRIC_Q.getName()).getCount());
        assertEquals(1, registry.getMeters().get(MetricNames.METRIC_A.getName()).getCount());

        // the worker executor reports its queued tasks and the sampled durations of its runs
        final ListeningExecutorService worker = injector.getInstance(Key.get(ListeningExecutorService.class, WorkerExecutor.class));
        final long timed = registry.timer("com.hivemq.persistence-executor.sampled.duration").getCount();
        worker.submit(() -> assertTrue(registry.counter("com.hivemq.persistence-executor.queued").getCount() >= 1)).get();
        // the duration is recorded when the run has ended, which may be just after its future completes
        await(() -> registry.timer("com.hivemq.persistence-executor.sampled.duration").getCount() > timed);
        assertTrue(registry.timer("com.hivemq.persistence-executor.sampled.duration").getCount() > timed);
    }

    @Test
    void the_queued_messages_sampler_reads_the_client_queue_size_gauge() throws Exception {
        final Gauge<?> queued = injector.getInstance(MetricRegistry.class).getGauges().get(MetricNames.TOTAL_QUEUE_SIZE.metricName());
        assertNotNull(queued, "the client queues register their size gauge");

        assertEquals(((Number) queued.getValue()).longValue(), injector.getInstance(LongGaugeCollector.class).collect().get());
    }
}
