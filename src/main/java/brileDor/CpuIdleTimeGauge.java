/*
 * Gauge reporting the idle percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuIdleTimeGauge extends CpuGauge{

	public CpuIdleTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}

	public Long getIdleTime(CpuTicks tick){
		return tick.getIdlePercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getIdleTime(tick);
	}

}
