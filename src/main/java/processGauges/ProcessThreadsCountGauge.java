/*
 * Reports how many threads a process has, as an Integer gauge. Every constructor argument goes
 * straight to ProcessGauge, and compute only reads the value off the OSProcess it is given.
 */
package processGauges;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import melvaDor.ProcessGauge;

/**
 * Measures the number of threads of the process.
 */
public class ProcessThreadsCountGauge extends ProcessGauge<Integer> {

	public ProcessThreadsCountGauge(long duration, TimeUnit timeunit, OperatingSystem system, int pid, String metricName, LoadingCache<Integer, OSProcess> processCache) {
		super(duration, timeunit, system, pid, metricName, processCache);
	}

	@Override
	public Integer compute(OSProcess process) {
		return process.getThreadCount();
	}

}
