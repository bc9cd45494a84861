/*
 * Gauge reporting the softirq percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuSoftIrqTimeGauge extends CpuGauge{

	public CpuSoftIrqTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}

	public Long getSoftIrqTime(CpuTicks tick){
		return tick.getSoftirqPercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getSoftIrqTime(tick);
	}

}
