package fileDescriptorGauges;

import java.util.concurrent.TimeUnit;

import oshi.software.os.FileSystem;
import melvaDor.FileSystemGauge;

/**
 * Measures the maximum number of file descriptors of the operating system.
 */
public class FileDescriptorsMaxGauge extends FileSystemGauge<Long> {

	public FileDescriptorsMaxGauge(long duration, TimeUnit timeunit, FileSystem system, String metricName) {
		super(duration, timeunit, system, metricName);
	}

	@Override
	public Long compute(FileSystem system) {
		return system.getMaxFileDescriptors();
	}

}
