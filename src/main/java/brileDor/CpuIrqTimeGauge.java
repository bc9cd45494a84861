/*
 * Gauge reporting the irq percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuIrqTimeGauge extends CpuGauge{

	public CpuIrqTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}

	public Long getIrqTime(CpuTicks tick){
		return tick.getIrqPercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getIrqTime(tick);
	}

}
