/*
 * Reports the sent-byte count of the interface that the NetworkGauge base passes to compute;
 * duration, time unit, hardware, interface name and metric name pass unchanged to that base.
 */
package networkGauges;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import melvaDor.NetworkGauge;

/**
 * Measures the number of bytes sent on the interface.
 */
public class NetworkBytesSentGauge extends NetworkGauge<Long> {

	public NetworkBytesSentGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
		super(duration, timeunit, hardware, interfaceName, metricName);
	}

	@Override
	public Long compute(NetworkIF nif) {
		return nif.getBytesSent();
	}

}
