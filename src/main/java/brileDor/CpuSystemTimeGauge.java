/*
 * Gauge reporting the system percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuSystemTimeGauge extends CpuGauge{

	public CpuSystemTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}


	public Long getSystemTime(CpuTicks tick){
		return tick.getSystemPercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getSystemTime(tick);
	}

}
