/*
 * Estimates physical memory through the JDK's com.sun management bean. Where that bean is absent,
 * reports a non-positive size, or throws, it falls back to 1.5 times the maximum heap, so 2 GiB of
 * heap gives 3 GiB.
 */
package app.runtime;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class MemoryEstimator {
	public static long estimateTotalMemory() {
		final long maxMemory = Runtime.getRuntime().maxMemory();
		long totalMemory;

		try {
			final OperatingSystemMXBean operatingSystemMXBean = 
				ManagementFactory.getOperatingSystemMXBean();

			if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
				totalMemory = 
					((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean)
						.getTotalPhysicalMemorySize();
				
				if (totalMemory <= 0) {
					totalMemory = (long) (maxMemory * 1.5);
				}
			}
			else {
				totalMemory = (long) (maxMemory * 1.5);
			}
		}
		catch (Exception e) {
			totalMemory = (long) (maxMemory * 1.5);
		}

		return totalMemory;
	}
}
