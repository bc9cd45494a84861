/*
 * Samples CPU tick counters through OSHI and turns the change between successive samples into load
 * percentages per CPU state, both system-wide and per core. The constructor stores a system-wide
 * baseline, runs refreshTicks once on the calling thread, then repeats it on one named thread
 * after 100 ms and every 1000 ms. Each CpuTicks keeps its previous tick array and is mutated in
 * place, so instances obtained once from the getters keep showing the latest interval until
 * shutdown stops sampling.
 */
package app.system.metrics;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ThreadFactories;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;

public class CpuLoadMonitor {

    private final @NotNull HardwareAbstractionLayer hardware;
    /**
     * Keyed by core index in the array from getProcessorCpuLoadTicks; a concurrent map because the
     * sampler thread inserts entries while other threads may iterate it via getTicksPerCore.
     */
    private final @NotNull Map<Integer, CpuTicks> cpuTicksByCore = new ConcurrentHashMap<>();
    // overall percentages of cpu load in last cycle
    private final @NotNull CpuTicks overallTicks;
    private final @NotNull ScheduledExecutorService executor;

    public CpuLoadMonitor(final @NotNull HardwareAbstractionLayer hardware) {
        this.hardware = hardware;
        // Baseline snapshot only; its percentages stay 0 until the first update computes a delta
        // against it.
        this.overallTicks = new CpuTicks(hardware.getProcessor().getSystemCpuLoadTicks());
        // Runs synchronously so the per-core map is filled before the constructor returns; callers
        // that iterate getTicksPerCore right after construction, as SystemMetricsRegistrar does,
        // would otherwise find it empty.
        refreshTicks();
        executor = Executors.newSingleThreadScheduledExecutor(ThreadFactories.namedFactory("cpu-measurement-executor"));
        // First run 100 ms after scheduling, then every 1000 ms start to start; with a single
        // thread, a slow run delays the next one rather than overlapping it.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                refreshTicks();
            }
        }, 100, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops further scheduled refreshes without waiting; the CpuTicks objects keep their last
     * computed values.
     */
    public void shutdown() {
        executor.shutdown();
    }

    private void refreshTicks() {
        overallTicks.update(hardware.getProcessor().getSystemCpuLoadTicks());
        final long[][] processorCpuLoadTicks = this.hardware.getProcessor().getProcessorCpuLoadTicks();
        for (int i = 0; i < processorCpuLoadTicks.length; i++) {
            final CpuTicks coreTicks = cpuTicksByCore.get(i);
            // A core seen for the first time only records its baseline, so its percentages read 0
            // until the next refresh one interval later.
            if (coreTicks == null) {
                // new cpu core tick measures
                final CpuTicks newCoreTicks = new CpuTicks(processorCpuLoadTicks[i]);
                cpuTicksByCore.put(i, newCoreTicks);
            } else {
                coreTicks.update(processorCpuLoadTicks[i]);
            }
        }
    }

    public CpuTicks getOverallTicks() {
        return overallTicks;
    }

    public Map<Integer, CpuTicks> getTicksPerCore() {
        return cpuTicksByCore;
    }

    public static class CpuTicks {
        private long[] ticks;
        private long userPercent = 0L;
        private long nicePercent = 0L;
        private long systemPercent = 0L;
        private long idlePercent = 0L;
        private long iowaitPercent = 0L;
        private long irqPercent = 0L;
        private long softirqPercent = 0L;
        private long stealPercent = 0L;
        private long totalPercent = 0L;

        public CpuTicks(final long[] ticks) {
            this.ticks = ticks;
        }

        /**
         * Each percentage is its delta over the sum of all eight deltas: user 30, system 10, idle
         * 60 give a total of 100, so user 30, idle 60, totalPercent 40. Fields are rounded
         * separately and may not sum to exactly 100; with no elapsed ticks, 0/0 is NaN and
         * Math.round gives 0.
         */
        public void update(final long[] newTicks) {
            long userDelta = newTicks[CentralProcessor.TickType.USER.getIndex()] - ticks[CentralProcessor.TickType.USER.getIndex()];
            long niceDelta = newTicks[CentralProcessor.TickType.NICE.getIndex()] - ticks[CentralProcessor.TickType.NICE.getIndex()];
            long systemDelta = newTicks[CentralProcessor.TickType.SYSTEM.getIndex()] - ticks[CentralProcessor.TickType.SYSTEM.getIndex()];
            long idleDelta = newTicks[CentralProcessor.TickType.IDLE.getIndex()] - ticks[CentralProcessor.TickType.IDLE.getIndex()];
            long iowaitDelta = newTicks[CentralProcessor.TickType.IOWAIT.getIndex()] - ticks[CentralProcessor.TickType.IOWAIT.getIndex()];
            long irqDelta = newTicks[CentralProcessor.TickType.IRQ.getIndex()] - ticks[CentralProcessor.TickType.IRQ.getIndex()];
            long softirqDelta = newTicks[CentralProcessor.TickType.SOFTIRQ.getIndex()] - ticks[CentralProcessor.TickType.SOFTIRQ.getIndex()];
            long stealDelta = newTicks[CentralProcessor.TickType.STEAL.getIndex()] - ticks[CentralProcessor.TickType.STEAL.getIndex()];
            // Idle is the only state left out of busy, so totalPercent is 100 minus the idle share
            // before rounding.
            long busyDelta = userDelta + niceDelta + systemDelta + iowaitDelta + irqDelta + softirqDelta + stealDelta;
            long totalDelta = busyDelta + idleDelta;
            userPercent = Math.round(100d * userDelta / totalDelta);
            nicePercent = Math.round(100d * niceDelta / totalDelta);
            systemPercent = Math.round(100d * systemDelta / totalDelta);
            idlePercent = Math.round(100d * idleDelta / totalDelta);
            iowaitPercent = Math.round(100d * iowaitDelta / totalDelta);
            irqPercent = Math.round(100d * irqDelta / totalDelta);
            softirqPercent = Math.round(100d * softirqDelta / totalDelta);
            stealPercent = Math.round(100d * stealDelta / totalDelta);
            totalPercent = Math.round(100d * busyDelta / totalDelta);
            // Replaced only after all percentages are computed, since every delta above reads the
            // old array.
            this.ticks = newTicks;
        }

        public long getUserPercent() {
            return userPercent;
        }

        public long getNicePercent() {
            return nicePercent;
        }

        public long getSystemPercent() {
            return systemPercent;
        }

        public long getIdlePercent() {
            return idlePercent;
        }

        public long getIowaitPercent() {
            return iowaitPercent;
        }

        public long getIrqPercent() {
            return irqPercent;
        }

        public long getSoftirqPercent() {
            return softirqPercent;
        }

        public long getStealPercent() {
            return stealPercent;
        }

        public long getTotalPercent() {
            return totalPercent;
        }
    }
}
