/*
 * Reports a process's user-mode CPU time, as a Long gauge. Every constructor argument goes
 * straight to ProcessGauge, and compute only reads the value off the OSProcess it is given.
 */
package processGauges;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import melvaDor.ProcessGauge;

/**
 * Measures the milliseconds the process spent in user mode.
 */
public class ProcessUserTimeGauge extends ProcessGauge<Long> {

	public ProcessUserTimeGauge(long duration, TimeUnit timeunit, OperatingSystem system, int pid, String metricName, LoadingCache<Integer, OSProcess> processCache) {
		super(duration, timeunit, system, pid, metricName, processCache);
	}

	@Override
	public Long compute(OSProcess process) {
		return process.getUserTime();
	}

}
