/*
 * Reports the memory that the hardware layer currently gives as available, each time the
 * HardwareGauge base calls compute; duration, time unit, hardware and metric name pass unchanged
 * to that base.
 */
package memoryGauges;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.HardwareGauge;

/**
 * Measures the available physical memory, in bytes.
 */
public class MemoryAvailableGauge extends HardwareGauge<Long> {

	public MemoryAvailableGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String metricName) {
		super(duration, timeunit, hardware, metricName);
	}

	@Override
	public Long compute(HardwareAbstractionLayer hwInfo) {
		return hwInfo.getMemory().getAvailable();
	}

}
