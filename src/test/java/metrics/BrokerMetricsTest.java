/*
 * Each test starts a fresh program in the temp home with an executor sampling rate of 1 and stops
 * it afterwards. The first test checks that MetricSet's counter and meter land in the program's
 * MetricRegistry, and that the worker executor updates its queued counter and sampled duration
 * timer. The second checks that the queued-messages collector returns the value of the registered
 * total queue size gauge. The third checks that the dashboard collectors read 2 subscriptions, 3
 * retained messages and 1 cluster node.
 */
package metrics;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.metrics2.MetricNames;
import app.metrics2.MetricSet;
import app.metrics3.LongCounterCollector;
import app.metrics3.LongGaugeCollector;
import app.metrics3.SecondIntGaugeCollector;
import app.metrics3.SecondLongGaugeCollector;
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
import publish.PublishMessageBuilder;
import publish2.PublishInterceptor;
import qos.Qos;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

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
        // The duration check below expects a single submitted run to be timed, which is why the
        // sampling rate is 1.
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
        // After inc(3) and one mark(), the registry lookups by MetricNames must show counts of 3
        // and 1, which shows MetricSet registers under those names.
        metrics.getMetricQ().inc(3);
        metrics.getMetricA().mark();

        assertEquals(3, registry.getCounters().get(MetricNames.METRIC_Q.getName()).getCount());
        assertEquals(1, registry.getMeters().get(MetricNames.METRIC_A.getName()).getCount());

        // the worker executor reports its queued tasks and the sampled durations of its runs
        final ListeningExecutorService worker = injector.getInstance(Key.get(ListeningExecutorService.class, WorkerExecutor.class));
        // The timer count is taken first, because work before this point may already have been
        // timed; the check afterwards is relative to it.
        final long timed = registry.timer("com.hivemq.persistence-executor.sampled.duration").getCount();
        // The assertion runs inside the submitted task, so it reads the queued counter while that
        // task is being run. A failed assertion surfaces through get() wrapped in an
        // ExecutionException.
        worker.submit(() -> assertTrue(registry.counter("com.hivemq.persistence-executor.queued").getCount() >= 1)).get();
        // the duration is recorded when the run has ended, which may be just after its future completes
        await(() -> registry.timer("com.hivemq.persistence-executor.sampled.duration").getCount() > timed);
        assertTrue(registry.timer("com.hivemq.persistence-executor.sampled.duration").getCount() > timed);
    }

    @Test
    void the_queued_messages_sampler_reads_the_client_queue_size_gauge() throws Exception {
        final Gauge<?> queued = injector.getInstance(MetricRegistry.class).getGauges().get(MetricNames.TOTAL_QUEUE_SIZE.metricName());
        assertNotNull(queued, "the client queues register their size gauge");

        // Both sides are reduced to a long, so the gauge and the collector must report the same
        // count.
        assertEquals(((Number) queued.getValue()).longValue(), injector.getInstance(LongGaugeCollector.class).collect().get());
    }

    @Test
    void the_dashboard_reads_the_nodes_subscriptions_retained_messages_and_cluster_nodes() throws Exception {
        final PersistenceService sessions = injector.getInstance(PersistenceService.class);
        final SubscriptionStore2 subscriptions = injector.getInstance(SubscriptionStore2.class);
        sessions.createSession("alice", false, 3600, null, null).get(10, TimeUnit.SECONDS);
        subscriptions.addSubscription("alice", new Subscription("shop/+/orders", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
        subscriptions.addSubscription("alice", new Subscription("news", Qos.AT_MOST_ONCE)).get(10, TimeUnit.SECONDS);
        for (final String topic : new String[]{"home/door", "home/light", "home/heating"}) {
            // Three retained QoS 1 publishes on distinct topics, with null passed as the publisher
            // id.
            injector.getInstance(PublishInterceptor.class).publish(new PublishMessageBuilder.PacketBuilder()
                    .withTopic(topic).withQos(Qos.AT_LEAST_ONCE).withPayload(new byte[]{1}).withRetain(true).build(), null)
                    .get(10, TimeUnit.SECONDS);
        }

        // Two subscriptions belong to alice, three topics hold retained messages, and the cluster
        // has this single node.
        assertEquals(2L, injector.getInstance(LongCounterCollector.class).collect().get());
        assertEquals(3L, injector.getInstance(SecondLongGaugeCollector.class).collect().get());
        assertEquals(1, injector.getInstance(SecondIntGaugeCollector.class).collect().get());
    }
}
