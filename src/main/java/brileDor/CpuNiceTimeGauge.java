/*
 * Gauge reporting the nice percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuNiceTimeGauge extends CpuGauge{

	public CpuNiceTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}

	public Long getNiceTime(CpuTicks tick){
		return tick.getNicePercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getNiceTime(tick);
	}

}
