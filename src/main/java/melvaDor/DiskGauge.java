/*
 * Base for cached per-disk gauges: on each cache reload, loadValue re-reads the disk list from the
 * hardware layer, picks the disk whose name equals diskName and passes it to the subclass compute.
 */
package melvaDor;

import com.codahale.metrics.CachedGauge;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public abstract class DiskGauge<T> extends CachedGauge<T>{

	private static final Logger log = LoggerFactory.getLogger(DiskGauge.class);
	private final HardwareAbstractionLayer hardware;
	private final String diskName;
	private final String metricName;

	public DiskGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String diskName, String metricName) {
		super(duration, timeunit);
		this.hardware = hardware;
		this.diskName = diskName;
		this.metricName = metricName;
		List<HWDiskStore> diskStores = hardware.getDiskStores();
		// The construction-time call uses the first listed disk, whatever diskName is; its result
		// is discarded and an exception from it escapes the constructor.
		if (diskStores.size()>0){ //Make sure we have at least one disk
			compute(diskStores.get(0)); //evaluated once at construction
		}
	}

	@Override
	protected T loadValue() {
		try{
			List<HWDiskStore> diskStores = hardware.getDiskStores();
			HWDiskStore diskStore = null;
			for (HWDiskStore disk : diskStores){
				// The first disk with an equal name wins, because the loop breaks on the match.
				if(disk.getName().equals(diskName)){
					diskStore= disk;
					break;
				}
			}
			// A name that matches no disk yields null rather than an exception.
			if(diskStore==null)
				return null;

			return compute(diskStore);	
		}catch(Exception e){
			if(log.isTraceEnabled()){
				log.trace("not able to fetch disk metric {}",metricName, e);
			}
		}
		return null;
	}

	public abstract T compute(HWDiskStore disk);

}
