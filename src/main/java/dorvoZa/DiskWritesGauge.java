package dorvoZa;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.DiskGauge;

/**
 * 
 * This class provide the measurement for the number of writes to the disk.
 *
 */
public class DiskWritesGauge extends DiskGauge{

	public DiskWritesGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String diskName, String metricName) {
		super(duration, timeunit, hardware, diskName, metricName);
	}

	/**
	 * The disk list is fetched again on each reload, so a disk added later can still be found.
	 */
	public Long getWrites(HWDiskStore disk){
		return disk.getWrites();
	}

	@Override
	public Object compute(HWDiskStore disk) {
		return getWrites(disk);
	}

}
