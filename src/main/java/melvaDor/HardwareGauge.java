/*
 * Base for cached gauges over the oshi hardware layer: when the cached value expires, loadValue
 * calls the subclass compute with the stored HardwareAbstractionLayer, and returns null with a
 * trace log if it throws.
 */
package melvaDor;

import com.codahale.metrics.CachedGauge;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.HardwareAbstractionLayer;

public abstract class HardwareGauge<T> extends CachedGauge<T>{

	private static final Logger log = LoggerFactory.getLogger(HardwareGauge.class);
	private final String metricName;
	private final HardwareAbstractionLayer hardware;


	public HardwareGauge(long duration, TimeUnit timeunit,HardwareAbstractionLayer hwinfo, String metricName) {
		super(duration, timeunit);
		this.metricName=metricName;
		this.hardware=hwinfo;
		// The result is discarded; unlike in loadValue, an exception here is not caught.
		compute(hardware); // evaluated once at construction
	}

	@Override
	public T loadValue() {
		try{
			return compute(hardware);
		}catch(Exception e){
			if(log.isTraceEnabled()){
				log.trace("not able to fetch metric {}",metricName, e);
			}
		}
		return null;
	}

	public abstract T compute(HardwareAbstractionLayer hwInfo);

}
