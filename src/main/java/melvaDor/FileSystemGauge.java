/*
 * Base for cached gauges over an oshi FileSystem: loadValue, called by CachedGauge when its value
 * expires, passes the stored FileSystem to the subclass compute and turns any exception into null.
 */
package melvaDor;

import com.codahale.metrics.CachedGauge;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.software.os.FileSystem;

public abstract class FileSystemGauge<T> extends CachedGauge<T>{

	private static final Logger log = LoggerFactory.getLogger(FileSystemGauge.class);
	private final FileSystem system;
	private final String metricName;


	public FileSystemGauge(long duration, TimeUnit timeunit, FileSystem system, String metricName) {
		super(duration, timeunit);
		this.system = system;
		this.metricName = metricName;
		// The result is discarded; exceptions here are not caught and abort construction.
		compute(system); // evaluated once at construction
	}

	@Override
	public T loadValue() {
		try{
			return compute(system);
		}catch(Exception e){
			if(log.isTraceEnabled()){
				log.trace("not able to fetch file system metric {}",metricName, e);
			}
		}
		return null;
	}


	public abstract T compute(FileSystem system);

}
