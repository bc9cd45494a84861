/*
 * Reports the hardware layer's total physical memory from compute, which the HardwareGauge base
 * calls with the hardware layer; all four constructor arguments pass unchanged to that base.
 */
package memoryGauges;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.HardwareGauge;

/**
 * Measures the total physical memory, in bytes.
 */
public class MemoryTotalGauge extends HardwareGauge<Long> {

	public MemoryTotalGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String metricName) {
		super(duration, timeunit, hardware, metricName);
	}

	@Override
	public Long compute(HardwareAbstractionLayer hwInfo) {
		return hwInfo.getMemory().getTotal();
	}

}
