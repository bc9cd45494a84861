/*
 * Base for cached per-process gauges: construction looks the pid up directly through the
 * OperatingSystem, while each later reload reads it from the shared Guava LoadingCache and passes
 * the process to the subclass compute.
 */
package melvaDor;

import com.codahale.metrics.CachedGauge;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public abstract class ProcessGauge<T> extends CachedGauge<T>{

	private static final Logger log = LoggerFactory.getLogger(ProcessGauge.class);
	private final int pid;
	private final String metricName; 
	private final LoadingCache<Integer,OSProcess> processCache;


	public ProcessGauge(long duration, TimeUnit timeunit, OperatingSystem system, int pid , String metricName, LoadingCache<Integer, OSProcess> processesCache) {
		super(duration, timeunit);
		this.pid = pid;
		this.metricName = metricName;
		this.processCache = processesCache;
		OSProcess process = system.getProcess(pid);
		// Skipped when no process is found; otherwise the result is discarded and exceptions are
		// not caught.
		if(process!=null)
			compute(process); // evaluated once at construction
	}

	@Override
	public T loadValue() {
		try{
			// Failures from the cache lookup, such as a loader exception, land in the catch below
			// and give null.
			OSProcess process = processCache.get(pid);
			if(process!=null){
				return compute(process);
			}
			log.trace("not able to fetch process information for PID {}", pid);
			return null;
		}catch(Exception e){
			if(log.isTraceEnabled()){
				log.trace("not able to fetch metric {}", metricName, e);
			}
		}
		return null;
	}

	public abstract T compute(OSProcess process);

}
