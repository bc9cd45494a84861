/*
 * Reads the total swap size from the hardware layer's virtual-memory view in compute; the
 * HardwareGauge base receives the duration, time unit, hardware and metric name unchanged.
 */
package memoryGauges;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.HardwareGauge;

/**
 * Measures the total swap space, in bytes.
 */
public class SwapTotalGauge extends HardwareGauge<Long> {

	public SwapTotalGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String metricName) {
		super(duration, timeunit, hardware, metricName);
	}

	@Override
	public Long compute(HardwareAbstractionLayer hwInfo) {
		return hwInfo.getMemory().getVirtualMemory().getSwapTotal();
	}

}
