/*
 * Gauge reporting the iowait percentage of the given CpuTicks; CpuGauge caches the value for the
 * configured duration and reports null if reading it throws.
 */
package brileDor;

import java.util.concurrent.TimeUnit;

import app.system.metrics.CpuLoadMonitor.CpuTicks;
import melvaDor.CpuGauge;

public class CpuIowaitTimeGauge extends CpuGauge{

	public CpuIowaitTimeGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit, cpuTimes, metricName);
	}

	public Long getIowaitTime(CpuTicks tick){
		return tick.getIowaitPercent();
	}

	@Override
	public Object compute(CpuTicks tick) {
		return getIowaitTime(tick);
	}

}
