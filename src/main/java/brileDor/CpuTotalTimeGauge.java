/*
 * Gauge reporting the total percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuTotalTimeGauge extends CpuGauge{

	public CpuTotalTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}

	public Long getTotalTime(CpuTicks tick){
		return tick.getTotalPercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getTotalTime(tick);
	}

}
