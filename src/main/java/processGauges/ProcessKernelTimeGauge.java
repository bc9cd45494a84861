/*
 * Reports a process's kernel-mode CPU time, as a Long gauge. Every constructor argument goes
 * straight to ProcessGauge, and compute only reads the value off the OSProcess it is given.
 */
package processGauges;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import melvaDor.ProcessGauge;

/**
 * Measures the milliseconds the process spent in kernel mode.
 */
public class ProcessKernelTimeGauge extends ProcessGauge<Long> {

	public ProcessKernelTimeGauge(long duration, TimeUnit timeunit, OperatingSystem system, int pid, String metricName, LoadingCache<Integer, OSProcess> processCache) {
		super(duration, timeunit, system, pid, metricName, processCache);
	}

	@Override
	public Long compute(OSProcess process) {
		return process.getKernelTime();
	}

}
