/*
 * Base for cached per-interface network gauges: each reload fetches the interface list from the
 * hardware layer, selects the one named interfaceName and passes it to the subclass compute; a
 * failure or an absent name yields null.
 */
package melvaDor;

import com.codahale.metrics.CachedGauge;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

public abstract class NetworkGauge<T> extends CachedGauge<T>{

	private static final Logger log = LoggerFactory.getLogger(NetworkGauge.class);
	private final HardwareAbstractionLayer hardware;
	private final String metricName;
	private final String interfaceName;

	public NetworkGauge(long duration, TimeUnit timeunit, HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
		super(duration, timeunit);
		this.hardware = hardware;
		this.interfaceName = interfaceName;
		this.metricName = metricName;
		List<NetworkIF> networkIFs = hardware.getNetworkIFs();
		// The construction-time call uses the first listed interface, whatever interfaceName is;
		// its result is discarded and an exception from it is not caught.
		if (networkIFs.size()>0){ //Make sure we have at least one network interface
			compute(networkIFs.get(0)); //evaluated once at construction
		}
	}

	@Override
	public T loadValue() {
		try{
			List<NetworkIF> networkIFs = hardware.getNetworkIFs();
			NetworkIF networkIF = null;
			// The loop has no break, so when several interfaces share the name, the last one in
			// the list is used.
			for (NetworkIF nif :networkIFs){
				if(nif.getName().equals(interfaceName)){
					networkIF = nif;
				}
			}
			if(networkIF==null)
				return null;

			return compute(networkIF);	
		}catch(Exception e){
			if(log.isTraceEnabled()){
				log.trace("not able to fetch network metric {}",metricName, e);
			}
		}
		return null;
	}

	public abstract T compute(NetworkIF nif);

}
