package dorvoZa;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import melvaDor.DiskGauge;

/**
 * 
 * This class provide the measurement for the number of read bytes from the disk.
 *
 */
public class DiskReadBytesGauge extends DiskGauge{

	public DiskReadBytesGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String diskName, String metricName) {
		super(duration, timeunit, hardware, diskName, metricName);
	}

	/**
	 * The raw DiskGauge base makes the value Object; a null from loadValue means no disk is named
	 * diskName or the read failed.
	 */
	public Long getReadBytes(HWDiskStore disk){
		return disk.getReadBytes();
	}

	@Override
	public Object compute(HWDiskStore disk) {
		return getReadBytes(disk);
	}

}
