/*
 * Gauge reporting the user percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuUserTimeGauge extends CpuGauge{


	public CpuUserTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}

	public Long getUserTime(CpuTicks tick){
		return tick.getUserPercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getUserTime(tick);
	}

}
