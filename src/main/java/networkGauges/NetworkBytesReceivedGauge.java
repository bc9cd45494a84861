/*
 * Reports the received-byte count of the interface that the NetworkGauge base passes to compute;
 * duration, time unit, hardware, interface name and metric name pass unchanged to that base.
 */
package networkGauges;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import melvaDor.NetworkGauge;

/**
 * Measures the number of bytes received on the interface.
 */
public class NetworkBytesReceivedGauge extends NetworkGauge<Long> {

	public NetworkBytesReceivedGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
		super(duration, timeunit, hardware, interfaceName, metricName);
	}

	@Override
	public Long compute(NetworkIF nif) {
		return nif.getBytesRecv();
	}

}
