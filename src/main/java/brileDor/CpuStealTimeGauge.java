/*
 * Gauge reporting the steal percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuStealTimeGauge extends CpuGauge{

	public CpuStealTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}

	public Long getStealTime(CpuTicks tick){
		return tick.getStealPercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getStealTime(tick);
	}

}
