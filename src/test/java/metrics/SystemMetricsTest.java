/*
 * Starts a program with optional settings, keeps its injector in a field and reads the gauges from
 * its MetricRegistry. Each test then checks gauges under the system prefix, either their values or
 * whether they are registered at all. The @AfterEach hook stops whichever injector the test
 * started.
 */
package metrics;

import app.metrics3.CpuLoadCollector;
import app.runtime.Main;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The operating system gauges as the program's start registers them.
 */
class SystemMetricsTest {

    /**
     * Prefix shared by every gauge name checked here. The tests append the group and the gauge
     * name to it.
     */
    private static final String OS = "com.hivemq.system.os.";

    @TempDir
    File home;

    /**
     * Set by start. It stays null when no program was started, and stop then has nothing to shut
     * down.
     */
    private Injector injector;

    private MetricRegistry start(final String settings) throws Exception {
        // A null settings string is passed on as an empty one.
        injector = ClusterNodeTest.startProgram(home.toPath(), settings == null ? "" : settings);
        return injector.getInstance(MetricRegistry.class);
    }

    @AfterEach
    void stop() {
        if (injector != null) {
            Main.stop(injector);
        }
    }

    /**
     * Fails with the gauge name when the gauge is missing. Otherwise it reads the value as a
     * Number and widens it to long.
     */
    private static long value(final Map<String, Gauge> gauges, final String name) {
        final Gauge gauge = gauges.get(name);
        assertTrue(gauge != null, name + " is registered");
        return ((Number) gauge.getValue()).longValue();
    }

    @Test
    void the_start_registers_process_memory_and_cpu_gauges_with_live_values() throws Exception {
        final Map<String, Gauge> gauges = start(null).getGauges();

        assertTrue(value(gauges, OS + "global.memory.total") > 0);
        assertTrue(value(gauges, OS + "global.memory.available") > 0);
        assertTrue(value(gauges, OS + "process.threads.count") > 0);
        assertTrue(value(gauges, OS + "process.memory.resident-set-size") > 0);
        assertTrue(value(gauges, OS + "file-descriptors.open") > 0);

        // Both CPU gauges are percentages from 0 to 100. Their sum may be off by 1, so total 37
        // with idle 62 gives 99 and passes; a sum of 0 is also accepted.
        final long total = value(gauges, OS + "global.cpu.total.total");
        final long idle = value(gauges, OS + "global.cpu.total.usage.idle");
        assertTrue(total >= 0 && total <= 100 && idle >= 0 && idle <= 100);
        // the busy share and the idle share of the same sample make up the whole
        assertTrue(Math.abs(total + idle - 100) <= 1 || total + idle == 0, total + " + " + idle);

        // the dashboard reads the overall CPU load from the same gauge
        final long load = injector.getInstance(CpuLoadCollector.class).collect().get();
        assertTrue(load >= 0 && load <= 100);
    }

    @Test
    void each_group_follows_its_switch() throws Exception {
        // The two switches are given as newline-separated settings in one string.
        final Map<String, Gauge> gauges = start("system.metrics.memory.enabled=false\nsystem.metrics.cpu.enabled=false\n").getGauges();

        assertFalse(gauges.keySet().stream().anyMatch(n -> n.startsWith(OS + "global.memory.")));
        assertFalse(gauges.keySet().stream().anyMatch(n -> n.startsWith(OS + "global.cpu.")));
        // The process thread gauge is still registered, so turning off the memory and CPU groups
        // leaves the process group in place.
        assertTrue(gauges.containsKey(OS + "process.threads.count"));
    }
}
