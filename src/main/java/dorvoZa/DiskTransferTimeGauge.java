/*
 * Gauge reporting the transfer time of the named disk from oshi HWDiskStore.getTransferTime; on
 * each cache reload DiskGauge looks the disk up by name, and returns null when it is absent or
 * reading fails.
 */
package dorvoZa;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.DiskGauge;

/**
 * 
 * This class provide the measurement for the transfer time of the Disk.
 *
 */
public class DiskTransferTimeGauge extends DiskGauge{

	public DiskTransferTimeGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String diskName, String metricName) {
		super(duration, timeunit, hardware, diskName, metricName);
	}

	public Long getTransferTime(HWDiskStore disk){
		return disk.getTransferTime();
	}

	@Override
	public Object compute(HWDiskStore disk) {
		return getTransferTime(disk);
	}

}
