/*
 * Base for cached CPU gauges: the Dropwizard CachedGauge calls loadValue once its cached value is
 * older than the given duration, and loadValue hands the stored CpuTicks to the subclass compute.
 */
package melvaDor;

import com.codahale.metrics.CachedGauge;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.system.metrics.CpuLoadMonitor.CpuTicks;

public abstract class CpuGauge<T> extends CachedGauge<T>{

	private static final Logger log = LoggerFactory.getLogger(CpuGauge.class);
	private final CpuTicks cpuTimes;
	private final String metricName;

	public CpuGauge(long duration, TimeUnit timeunit, CpuTicks cpuTimes, String metricName) {
		super(duration, timeunit);
		this.cpuTimes = cpuTimes;
		this.metricName = metricName;
		// The result is discarded, and an exception here is not caught, so it fails construction.
		compute(cpuTimes); // evaluated once at construction
	}

	@Override
	protected T loadValue() {
		try{
			return compute(cpuTimes);	
		}catch(Exception e){
			if(log.isTraceEnabled()){
				log.trace("not able to fetch CPU metric {}",metricName, e);
			}
		}
		// Reached only when compute threw; readers see null until the next reload.
		return null;
	}

	public abstract T compute(CpuTicks cpuTimes);

}
