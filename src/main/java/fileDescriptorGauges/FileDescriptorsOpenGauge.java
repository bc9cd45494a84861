package fileDescriptorGauges;

import java.util.concurrent.TimeUnit;

import oshi.software.os.FileSystem;
import melvaDor.FileSystemGauge;

/**
 * Measures the number of open file descriptors of the operating system.
 */
public class FileDescriptorsOpenGauge extends FileSystemGauge<Long> {

	public FileDescriptorsOpenGauge(long duration, TimeUnit timeunit, FileSystem system, String metricName) {
		super(duration, timeunit, system, metricName);
	}

	@Override
	public Long compute(FileSystem system) {
		return system.getOpenFileDescriptors();
	}

}
