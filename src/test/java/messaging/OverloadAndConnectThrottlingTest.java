/*
 * Tests overload protection and connect throttling. A started program binds the global overload
 * protection, and with supervision turned off it binds one whose level stays NONE. A
 * GlobalOverloadProtection built directly reads its task count through the tasks::get reference,
 * moves its level on each explicit updateLevel call and reports each change to its listeners. A
 * token bucket refuses a burst past its capacity and refills over time, and the connect cost grows
 * with the overload level up to a cap.
 */
package messaging;

import app.connect.throttle.CostFunctions;
import app.connect.throttle.TokenBucket;
import app.overload.GlobalOverloadProtection;
import app.overload.OverloadProtection;
import app.overload.api.OverloadLevel;
import app.runtime.Main;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import config2.ConfigReader;
import config2.ConfigurationDefaults;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OverloadAndConnectThrottlingTest {

    @Test
    void started_program_gives_the_global_overload_protection_and_without_supervision_one_that_never_overloads(
            @TempDir final Path home) throws Exception {
        // With the default configuration the bound protection is the global one. The injector is
        // stopped in the finally block, so it is no longer running when the second program starts
        // below.
        Injector injector = ClusterNodeTest.startProgram(home);
        try {
            assertInstanceOf(GlobalOverloadProtection.class, injector.getInstance(OverloadProtection.class));
        } finally {
            Main.stop(injector);
        }

        // The second program gets a subdirectory of the temp home, so it does not share the first
        // program's directory.
        injector = ClusterNodeTest.startProgram(home.resolve("other"), ConfigurationDefaults.supervisionEnabled + "=false");
        try {
            final OverloadProtection protection = injector.getInstance(OverloadProtection.class);
            assertFalse(protection instanceof GlobalOverloadProtection);
            // The level is computed once before it is read, so this checks the result of an update
            // and not only the initial value.
            protection.updateLevel();
            assertEquals(OverloadLevel.NONE, protection.getLevel());
            assertFalse(protection.isOverloaded());
        } finally {
            Main.stop(injector);
        }
    }

    @Test
    void overload_level_follows_the_running_tasks_and_tells_listeners() throws Exception {
        final Properties settings = new Properties();
        // With these thresholds the steps below go as follows: 1000 reaches CRITICAL in one
        // update, 500 keeps CRITICAL, and 50, under the minimum of 100, returns to NONE.
        settings.setProperty(ConfigurationDefaults.supervisionGlobalTasksMaximum, "1000");
        settings.setProperty(ConfigurationDefaults.supervisionGlobalTasksMinimum, "100");
        settings.setProperty(ConfigurationDefaults.supervisionSchedulerDelay, "3600000");
        final ConfigReader config = new ConfigReader(settings);

        // The scheduler's only thread is kept busy, so just the updates called here run.
        final ListeningScheduledExecutorService scheduler =
                MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
        // The latch is never counted down, so this task holds the scheduler's only thread until
        // shutdownNow interrupts it. The empty catch lets the task end on that interrupt.
        final CountDownLatch blocked = new CountDownLatch(1);
        scheduler.execute(() -> {
            try {
                blocked.await();
            } catch (final InterruptedException ignored) {
            }
        });
        try {
            final AtomicLong tasks = new AtomicLong();
            final GlobalOverloadProtection protection =
                    new GlobalOverloadProtection(tasks::get, scheduler, config, new MetricRegistry());
            final List<OverloadLevel> seen = new ArrayList<>();
            // Each level passed to listeners is recorded; the empty check after the first update
            // shows that staying at NONE notifies nobody.
            protection.addListener(seen::add);

            protection.updateLevel();
            assertEquals(OverloadLevel.NONE, protection.getLevel());
            assertTrue(seen.isEmpty());

            // 1000 equals the configured maximum, which lifts the level straight from NONE to
            // CRITICAL.
            tasks.set(1000);
            protection.updateLevel();
            assertEquals(OverloadLevel.CRITICAL, protection.getLevel());
            assertTrue(protection.isOverloaded());

            // between the lowest threshold and the current level's the level holds
            tasks.set(500);
            protection.updateLevel();
            assertEquals(OverloadLevel.CRITICAL, protection.getLevel());

            // 50 is below the minimum of 100, so the level falls to NONE. The listener list then
            // holds exactly the two changes, because the update at 500 that kept CRITICAL notified
            // nobody.
            tasks.set(50);
            protection.updateLevel();
            assertEquals(OverloadLevel.NONE, protection.getLevel());
            assertFalse(protection.isOverloaded());
            assertEquals(List.of(OverloadLevel.CRITICAL, OverloadLevel.NONE), seen);
        } finally {
            // The executor's non-daemon thread would otherwise stay parked on the latch after the
            // test.
            scheduler.shutdownNow();
        }
    }

    @Test
    void connect_token_bucket_refuses_a_burst_above_its_size_and_refills_per_period() {
        final long period = 1_000_000L;
        // The capacity here is 200. Costs of 100 at times 10 and 20 use it up, so the same cost at
        // time 30 is refused.
        final TokenBucket bucket = new TokenBucket(2, 100, period, 0);
        assertEquals(200, bucket.getCapacity());
        assertTrue(bucket.tryConsume(10, 100));
        assertTrue(bucket.tryConsume(20, 100));
        assertFalse(bucket.tryConsume(30, 100));
        // one period later one connect's worth of tokens is back, not more
        assertTrue(bucket.tryConsume(period + 5, 100));
        // One tick later the 100 tokens that came back have just been spent, so this connect is
        // refused.
        assertFalse(bucket.tryConsume(period + 6, 100));
    }

    @Test
    void connect_cost_rises_with_the_overload_level_up_to_the_cap() {
        // A base cost of 100 at NONE stays 100 and at MEDIUM_LOW becomes 116. At CRITICAL the
        // result equals the last argument, 150, which caps it. A negative base is rejected with
        // IllegalArgumentException.
        assertEquals(100, CostFunctions.computeCost(100, OverloadLevel.NONE, 2, 1000));
        assertEquals(116, CostFunctions.computeCost(100, OverloadLevel.MEDIUM_LOW, 2, 1000));
        assertEquals(150, CostFunctions.computeCost(100, OverloadLevel.CRITICAL, 2, 150));
        assertThrows(IllegalArgumentException.class, () -> CostFunctions.computeCost(-1, OverloadLevel.NONE, 2, 10));
    }
}
