/*
 * Registers operating-system, process and hardware gauges into a Dropwizard MetricRegistry, with
 * each group switched on by its own configuration key beneath a master switch. registerMetrics
 * builds an OSHI SystemInfo and calls one group method per enabled key; failures are caught per
 * gauge registration, per group and once more around all groups, so an unsupported metric drops
 * only itself or its group and is logged at debug level. Most gauges receive the configured cache
 * timeout in seconds and their own metric name. The only mutable state is the CpuLoadMonitor made
 * for CPU metrics, whose sampling thread stop ends; the constructor registers a shutdown hook that
 * calls stop.
 */
package app.system.metrics;

import shutdown.ShutdownHook;

import shutdown.ShutdownHookRegistry;

import config2.ConfigReader;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.sun.jna.Platform;

import brileDor.CpuIowaitTimeGauge;
import brileDor.CpuIdleTimeGauge;
import brileDor.CpuIrqTimeGauge;
import brileDor.CpuNiceTimeGauge;
import brileDor.CpuSoftIrqTimeGauge;
import brileDor.CpuStealTimeGauge;
import brileDor.CpuSystemTimeGauge;
import brileDor.CpuTotalTimeGauge;
import brileDor.CpuUserTimeGauge;

import dorvoZa.DiskReadBytesGauge;
import dorvoZa.DiskReadsGauge;
import dorvoZa.DiskSizeGauge;
import dorvoZa.DiskWriteBytesGauge;
import dorvoZa.DiskWritesGauge;

import fileDescriptorGauges.FileDescriptorsMaxGauge;
import fileDescriptorGauges.FileDescriptorsOpenGauge;

import memoryGauges.MemoryAvailableGauge;
import memoryGauges.MemoryTotalGauge;
import memoryGauges.SwapTotalGauge;
import memoryGauges.SwapUsedGauge;

import networkGauges.NetworkBytesReceivedGauge;
import networkGauges.NetworkBytesSentGauge;
import networkGauges.NetworkInErrorsGauge;
import networkGauges.NetworkOutErrorsGauge;
import networkGauges.NetworkPacketsReceivedGauge;
import networkGauges.NetworkPacketsSentGauge;

import processGauges.ProcessDiskBytesReadGauge;
import processGauges.ProcessDiskBytesWrittenGauge;
import processGauges.ProcessKernelTimeGauge;
import processGauges.ProcessResidentSetSizeGauge;
import processGauges.ProcessThreadsCountGauge;
import processGauges.ProcessUserTimeGauge;
import processGauges.ProcessVirtualMemoryGauge;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.FileSystem;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

@Singleton
public class SystemMetricsRegistrar {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemMetricsRegistrar.class);

    /**
     * Leading segment shared by every metric name registered in this class.
     */
    static final String METRIC_PREFIX = "com.hivemq.system.os";

    private final @NotNull ConfigReader configReader;

    /**
     * Set only by registerCpuMetrics and stays null when CPU metrics are disabled or the monitor
     * cannot be built, which is why stop checks it.
     */
    private @Nullable CpuLoadMonitor cpuMonitor;

    public SystemMetricsRegistrar(final @NotNull ConfigReader configReader,
                                  final @NotNull ShutdownHookRegistry shutdownRegistry) {
        this.configReader = configReader;
        // The hook is registered even when metrics end up disabled; stop then finds no monitor and
        // does nothing.
        shutdownRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "System metrics shutdown";
            }

            @Override
            public void run() {
                stop();
            }
        });
    }

    /**
     * Shuts down only the CPU sampling thread; gauges already registered stay in the registry.
     */
    public void stop() {
        if (cpuMonitor != null) {
            cpuMonitor.shutdown();
        }
    }

    /**
     * Groups are registered in a fixed order: process, memory, network, CPU, disk, file system;
     * each needs its own key enabled besides the master key.
     */
    public void registerMetrics(final @NotNull MetricRegistry registry) {

        // When the master switch is off, nothing is registered, OSHI is never probed and no
        // sampler thread starts.
        if (!configReader.isEnabled("system.metrics.enabled")) {
            return;
        }

        final OperatingSystem operatingSystem;
        final HardwareAbstractionLayer hardware;
        // SystemInfo throws UnsupportedOperationException on platforms OSHI cannot identify; then
        // no system metrics are registered and only a debug line records the OS type reported by
        // JNA.
        try {
            final SystemInfo systemInfo = new SystemInfo();
            operatingSystem = systemInfo.getOperatingSystem();
            // Both views come from one SystemInfo; the process and file-system groups use the OS
            // view, the others use the hardware view.
            hardware = systemInfo.getHardware();
        } catch (UnsupportedOperationException e) {
            //user with his OS can not be automatically recognized
            LOGGER.debug("Operating system {} is not supported for extended OS metrics", Platform.getOSType());
            return;
        }

        // A Throwable escaping a group method, such as one from getProcessId or getProcess before
        // registerProcessMetrics's own try, lands in the catch below and skips every later group.
        try {
            if (configReader.isEnabled("system.metrics.process.enabled")) {
                registerProcessMetrics(registry, operatingSystem);
            }

            if (configReader.isEnabled("system.metrics.memory.enabled")) {
                registerMemoryMetrics(registry, hardware);
            }

            if (configReader.isEnabled("system.metrics.network.enabled")) {
                registerNetworkMetrics(registry, hardware);
            }

            if (configReader.isEnabled("system.metrics.cpu.enabled")) {
                registerCpuMetrics(registry, hardware);
            }

            if (configReader.isEnabled("system.metrics.disk.enabled")) {
                registerDiskMetrics(registry, hardware);
            }

            if (configReader.isEnabled("system.metrics.filesystem.enabled")) {
                registerFileSystemMetrics(registry, operatingSystem);
            }
        } catch (Throwable e) {
            LOGGER.debug("Not able to register all extended operating system metrics, ignoring unsupported metrics");
            LOGGER.trace("original exception", e);
        }
    }

    /**
     * Each interface has its own try, so a failure on one interface still lets the others register
     * their six gauges.
     */
    private void registerNetworkMetrics(@NotNull MetricRegistry registry, @NotNull HardwareAbstractionLayer hardware) {
        // Interfaces are listed once, at registration; an interface appearing later gets no
        // gauges.
        for (final NetworkIF networkIF : hardware.getNetworkIFs()) {
            final String name = networkIF.getName();
            try {

                // Read once per interface inside the try, so a configuration failure is logged per
                // interface rather than aborting the loop.
                final int cacheSeconds = configReader.getInt("system.metrics.cache.timeout");

                // The same name goes to the registry and to the gauge; an interface named eth0
                // yields the prefix followed by .network-interface.eth0.bytes-received, and the
                // five gauges below follow the same pattern.
                registerGauge(registry, "com.hivemq.system.os.network-interface." + name + ".bytes-received",
                        new NetworkBytesReceivedGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.network-interface." + name + ".bytes-received"));

                registerGauge(registry, "com.hivemq.system.os.network-interface." + name + ".bytes-sent",
                        new NetworkBytesSentGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.network-interface." + name + ".bytes-sent"));

                registerGauge(registry, "com.hivemq.system.os.network-interface." + name + ".packets-sent",
                        new NetworkPacketsSentGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.network-interface." + name + ".packets-sent"));

                registerGauge(registry, "com.hivemq.system.os.network-interface." + name + ".packets-received",
                        new NetworkPacketsReceivedGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.network-interface." + name + ".packets-received"));

                registerGauge(registry, "com.hivemq.system.os.network-interface." + name + ".in-errors",
                        new NetworkInErrorsGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.network-interface." + name + ".in-errors"));

                registerGauge(registry, "com.hivemq.system.os.network-interface." + name + ".out-errors",
                        new NetworkOutErrorsGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.network-interface." + name + ".out-errors"));

            } catch (Throwable e) {
                LOGGER.debug("Not able to fetch operating system network metrics, ignoring unsupported metrics");
                LOGGER.trace("original exception", e);
            }
        }
    }

    /**
     * All four memory gauges share one try, so a failure before or between them, such as reading
     * the timeout or building a gauge, skips the remaining ones.
     */
    private void registerMemoryMetrics(final @NotNull MetricRegistry registry, final @NotNull HardwareAbstractionLayer hardware) {

        try {

            final int cacheSeconds = configReader.getInt("system.metrics.cache.timeout");

            registerGauge(registry, "com.hivemq.system.os.global.memory.swap.used",
                    new SwapUsedGauge(cacheSeconds, TimeUnit.SECONDS, hardware, "com.hivemq.system.os.global.memory.swap.used"));

            registerGauge(registry, "com.hivemq.system.os.global.memory.swap.total",
                    new SwapTotalGauge(cacheSeconds, TimeUnit.SECONDS, hardware, "com.hivemq.system.os.global.memory.swap.total"));

            registerGauge(registry, "com.hivemq.system.os.global.memory.total",
                    new MemoryTotalGauge(cacheSeconds, TimeUnit.SECONDS, hardware, "com.hivemq.system.os.global.memory.total"));

            registerGauge(registry, "com.hivemq.system.os.global.memory.available",
                    new MemoryAvailableGauge(cacheSeconds, TimeUnit.SECONDS, hardware, "com.hivemq.system.os.global.memory.available"));

        } catch (Throwable e) {
            LOGGER.debug("Not able to fetch operating system memory metrics, ignoring unsupported metrics");
            LOGGER.trace("original exception", e);
        }
    }

    /**
     * The current process is looked up by its PID; if OSHI returns null, neither the process
     * gauges nor the uptime gauge are registered.
     */
    private void registerProcessMetrics(final @NotNull MetricRegistry registry, final @NotNull OperatingSystem system) {
        final int processId = system.getProcessId();
        final OSProcess process = system.getProcess(processId);
        if (process == null) {
            LOGGER.debug("Not able to fetch system metrics for process with PID {}, disabling process metrics", processId);
            return;
        }

        try {

            final int cacheSeconds = configReader.getInt("system.metrics.cache.timeout");

            // One cache of OSProcess snapshots keyed by PID, expiring cacheSeconds after loading,
            // is handed to each of the seven process gauges. Guava's LoadingCache.get fails with
            // InvalidCacheLoadException if the loader returns null rather than caching it.
            final LoadingCache<Integer, OSProcess> processCache = CacheBuilder.newBuilder()
                    .expireAfterWrite(cacheSeconds, TimeUnit.SECONDS)
                    .concurrencyLevel(1)
                    .build(new CacheLoader<Integer, OSProcess>() {
                        @Override
                        public @NotNull OSProcess load(final @NotNull Integer key) {
                            return system.getProcess(key);
                        }
                    });

            // Uptime is read directly on every call, without the cache timeout, and reports -1
            // when the OS query throws; it sits in the process group, so disabling process metrics
            // also drops it.
            registerGauge(registry, "com.hivemq.system.os.global.uptime",
                    () -> {
                        try {
                            return system.getSystemUptime();
                        } catch (Exception e) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Not able to fetch system metric for uptime", e);
                            }
                            return -1L;
                        }
                    });

            // Each process gauge receives the OS handle, the PID and the shared cache;
            // cacheSeconds is passed both here and to the cache's expiry.
            registerGauge(registry, "com.hivemq.system.os.process.threads.count",
                    new ProcessThreadsCountGauge(
                            cacheSeconds, TimeUnit.SECONDS, system, processId, "com.hivemq.system.os.process.threads.count", processCache));

            registerGauge(registry, "com.hivemq.system.os.process.time-spent.user",
                    new ProcessUserTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, system, processId, "com.hivemq.system.os.process.time-spent.user", processCache));

            registerGauge(registry, "com.hivemq.system.os.process.time-spent.kernel",
                    new ProcessKernelTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, system, processId, "com.hivemq.system.os.process.time-spent.kernel", processCache));

            registerGauge(registry, "com.hivemq.system.os.process.memory.virtual",
                    new ProcessVirtualMemoryGauge(
                            cacheSeconds, TimeUnit.SECONDS, system, processId, "com.hivemq.system.os.process.memory.virtual", processCache));

            registerGauge(registry, "com.hivemq.system.os.process.memory.resident-set-size",
                    new ProcessResidentSetSizeGauge(
                            cacheSeconds,
                            TimeUnit.SECONDS,
                            system,
                            processId,
                            "com.hivemq.system.os.process.memory.resident-set-size",
                            processCache));

            registerGauge(registry, "com.hivemq.system.os.process.disk.bytes-written",
                    new ProcessDiskBytesWrittenGauge(
                            cacheSeconds,
                            TimeUnit.SECONDS,
                            system,
                            processId,
                            "com.hivemq.system.os.process.disk.bytes-written",
                            processCache));

            registerGauge(registry, "com.hivemq.system.os.process.disk.bytes-read",
                    new ProcessDiskBytesReadGauge(cacheSeconds, TimeUnit.SECONDS, system, processId, "com.hivemq.system.os.process.disk.bytes-read", processCache));

        } catch (Throwable e) {
            LOGGER.debug("Not able to fetch system metrics for process with PID {}, ignoring unsupported metrics", processId);
            LOGGER.trace("original exception", e);
        }
    }

    /**
     * Dropwizard's register throws IllegalArgumentException when a name is already taken, so a
     * second registerMetrics call leaves the first gauges in place and logs each clash at debug
     * level; catching here lets sibling gauges continue.
     */
    private void registerGauge(final @NotNull MetricRegistry registry,
                               final @NotNull String metricName,
                               final @NotNull Gauge gauge) {
        try {
            registry.register(metricName, gauge);
        } catch (Exception e) {
            LOGGER.debug("Not able to collect system metric " + metricName + ", disabling metric. Reason: {}", e.getMessage());
            LOGGER.trace("original exception: ", e);
        }
    }

    /**
     * Creating the monitor starts its sampler thread and fills the per-core map before the loop
     * reads it. If registration fails afterwards, the monitor is already stored, so stop still
     * shuts its thread down.
     */
    private void registerCpuMetrics(final @NotNull MetricRegistry registry,
                                    final @NotNull HardwareAbstractionLayer hardware) {
        try {
            cpuMonitor = new CpuLoadMonitor(hardware);
            // The system-wide figures use the label total; each core uses cpu- plus its index,
            // such as cpu-0 or cpu-1.
            registerCpuCoreMetrics(registry, cpuMonitor.getOverallTicks(), "total");
            for (Map.Entry<Integer, CpuLoadMonitor.CpuTicks> entry : cpuMonitor.getTicksPerCore().entrySet()) {
                // Only cores present at construction get gauges; a core first seen by a later
                // refresh is added to the map but never registered.
                registerCpuCoreMetrics(registry, entry.getValue(), "cpu-" + entry.getKey().toString());
            }
        } catch (Throwable e) {
            LOGGER.debug("Not able to fetch system metrics for cpu, ignoring unsupported metrics");
            LOGGER.trace("original exception", e);
        }
    }

    /**
     * cpuName becomes a segment of every metric name, so total gives the prefix followed by
     * .global.cpu.total.usage.idle and so on.
     */
    private void registerCpuCoreMetrics(final @NotNull MetricRegistry registry,
                                        final @NotNull CpuLoadMonitor.CpuTicks cpuTicks,
                                        final @NotNull String cpuName) {
        try {
            // Each gauge gets the shared CpuTicks object, whose values the monitor rewrites every
            // second, plus the configured cache timeout.
            final int cacheSeconds = configReader.getInt("system.metrics.cache.timeout");

            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.idle",
                    new CpuIdleTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.idle"));

            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.iowait",
                    new CpuIowaitTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.iowait"));

            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.irq",
                    new CpuIrqTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.irq"));

            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.nice",
                    new CpuNiceTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.nice"));

            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.softirq",
                    new CpuSoftIrqTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.softirq"));

            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.steal",
                    new CpuStealTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.steal"));

            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.sys",
                    new CpuSystemTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.sys"));

            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.user",
                    new CpuUserTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".usage.user"));

            // Unlike the eight usage gauges above, this name ends in .total without a .usage
            // segment.
            registerGauge(registry, "com.hivemq.system.os.global.cpu." + cpuName + ".total",
                    new CpuTotalTimeGauge(
                            cacheSeconds, TimeUnit.SECONDS, cpuTicks, "com.hivemq.system.os.global.cpu." + cpuName + ".total"));

        } catch (Throwable e) {
            // The label in the log names the CPU whose group failed; other cores are handled by
            // separate calls and still register.
            LOGGER.debug("Not able to fetch system metrics for cpu {}, ignoring unsupported metrics", cpuName);
            LOGGER.trace("original exception", e);
        }

    }

    /**
     * Unlike the network loop, one try wraps every disk, so a failure on one disk skips all disks
     * after it; a disk named sda yields names under the prefix followed by .disks.sda.
     */
    private void registerDiskMetrics(final MetricRegistry registry, final HardwareAbstractionLayer hardware) {
        try {

            final int cacheSeconds = configReader.getInt("system.metrics.cache.timeout");

            // Disk stores are listed once, at registration; disks attached later get no gauges.
            for (final HWDiskStore disk : hardware.getDiskStores()) {

                final String name = disk.getName();

                registerGauge(registry, "com.hivemq.system.os.disks." + name + ".size",
                        new DiskSizeGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.disks." + name + ".size"));

                registerGauge(registry, "com.hivemq.system.os.disks." + name + ".read.count",
                        new DiskReadsGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.disks." + name + ".read.count"));

                registerGauge(registry, "com.hivemq.system.os.disks." + name + ".write.count",
                        new DiskWritesGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.disks." + name + ".write.count"));

                registerGauge(registry, "com.hivemq.system.os.disks." + name + ".read.bytes",
                        new DiskReadBytesGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.disks." + name + ".read.bytes"));

                registerGauge(registry, "com.hivemq.system.os.disks." + name + ".write.bytes",
                        new DiskWriteBytesGauge(
                                cacheSeconds, TimeUnit.SECONDS, hardware, name, "com.hivemq.system.os.disks." + name + ".write.bytes"));

            }

        } catch (Throwable e) {
            LOGGER.debug("Not able to fetch system metrics for disks , ignoring unsupported metrics");
            LOGGER.trace("original exception", e);
        }
    }

    /**
     * The FileSystem is fetched once and shared by both descriptor gauges; any failure, including
     * from getFileSystem, skips both.
     */
    private void registerFileSystemMetrics(final MetricRegistry registry, final OperatingSystem system) {
        try {

            final int cacheSeconds = configReader.getInt("system.metrics.cache.timeout");

            final FileSystem fileSystem = system.getFileSystem();

            registerGauge(registry, "com.hivemq.system.os.file-descriptors.open",
                    new FileDescriptorsOpenGauge(
                            cacheSeconds, TimeUnit.SECONDS, fileSystem, "com.hivemq.system.os.file-descriptors.open"));

            registerGauge(registry, "com.hivemq.system.os.file-descriptors.max",
                    new FileDescriptorsMaxGauge(
                            cacheSeconds, TimeUnit.SECONDS, fileSystem, "com.hivemq.system.os.file-descriptors.max"));

        } catch (Throwable e) {
            LOGGER.debug("Not able to fetch system metrics for file system, ignoring unsupported metrics");
            LOGGER.trace("original exception", e);
        }
    }
}
