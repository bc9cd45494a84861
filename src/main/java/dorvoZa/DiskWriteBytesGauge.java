package dorvoZa;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.DiskGauge;

/**
 * 
 * This class provide the measurement for the number of written bytes from the disk.
 *
 */
public class DiskWriteBytesGauge extends DiskGauge{

	public DiskWriteBytesGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String diskName, String metricName) {
		super(duration, timeunit, hardware, diskName, metricName);
	}

	/**
	 * Any exception on reload is caught in DiskGauge, logged at trace with the metric name, and
	 * gives null.
	 */
	public Long getWriteBytes(HWDiskStore disk){
		return disk.getWriteBytes();
	}

	@Override
	public Object compute(HWDiskStore disk) {
		return getWriteBytes(disk);
	}

}
