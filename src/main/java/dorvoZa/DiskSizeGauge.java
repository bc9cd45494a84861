/*
 * Gauge reporting the size of the disk named at construction, as returned by oshi
 * HWDiskStore.getSize; DiskGauge caches the value and yields null when no listed disk has that
 * name.
 */
package dorvoZa;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.DiskGauge;

/**
 * 
 * This class provide the measurement for the size of Disk.
 *
 */
public class DiskSizeGauge extends DiskGauge{

	public DiskSizeGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String diskName, String metricName) {
		super(duration, timeunit, hardware, diskName, metricName);
	}

	public Long getSize(HWDiskStore disk){
		return disk.getSize();
	}

	@Override
	public Object compute(HWDiskStore disk) {
		return getSize(disk);
	}

}
