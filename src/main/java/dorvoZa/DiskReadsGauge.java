package dorvoZa;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.DiskGauge;

/**
 * 
 * This class provide the measurement for the number of reads from the disk.
 *
 */
public class DiskReadsGauge extends DiskGauge{

	public DiskReadsGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String diskName, String metricName) {
		super(duration, timeunit, hardware, diskName, metricName);
	}

	/**
	 * On reload this receives the disk matched by exact name, but at construction it gets the
	 * first listed disk.
	 */
	public Long getReads(HWDiskStore disk){
		return disk.getReads();
	}

	@Override
	public Object compute(HWDiskStore disk) {
		return getReads(disk);
	}

}
