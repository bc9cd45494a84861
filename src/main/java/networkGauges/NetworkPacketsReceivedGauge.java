/*
 * Reports the received-packet count of the interface that the NetworkGauge base passes to compute;
 * duration, time unit, hardware, interface name and metric name pass unchanged to that base.
 */
package networkGauges;

import java.util.concurrent.TimeUnit;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import melvaDor.NetworkGauge;

/**
 * Measures the number of packets received on the interface.
 */
public class NetworkPacketsReceivedGauge extends NetworkGauge<Long> {

	public NetworkPacketsReceivedGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
		super(duration, timeunit, hardware, interfaceName, metricName);
	}

	@Override
	public Long compute(NetworkIF nif) {
		return nif.getPacketsRecv();
	}

}
