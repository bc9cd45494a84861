/*
 * Chooses which MetricsCollector the injector hands out: the scheduled collector when metrics are
 * enabled, otherwise the no-op one. get() delegates to getCollector(), so the choice is made again
 * on each call rather than once at construction.
 */
package dashboard.collector;

import config2.ConfigReader;
import controlcenter.config.ControlCenterConfig;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class MetricsCollectorProvider implements Provider<MetricsCollector> {
	private final ConfigReader config;
	private final ControlCenterConfig clusterStatus;
	private final Provider<ScheduledMetricsCollector> collectorProvider;
	private final Provider<NoOpMetricsCollector> noOpCollectorProvider;

	@Inject
	public MetricsCollectorProvider(ConfigReader config, ControlCenterConfig clusterStatus,
			Provider<ScheduledMetricsCollector> collectorProvider,
			Provider<NoOpMetricsCollector> noOpCollectorProvider) {
		this.config = config;
		this.clusterStatus = clusterStatus;
		this.collectorProvider = collectorProvider;
		this.noOpCollectorProvider = noOpCollectorProvider;
	}

	public MetricsCollector getCollector() {
		// Metrics count as enabled if clusterStatus.isEnabled() is true or the data-store flag is
		// true. Because || short-circuits, the flag is read only when the first check is false.
		boolean metricsEnabled = this.clusterStatus.isEnabled()
				|| this.config.getBoolean("control-center.default.data.store.enabled");
		return metricsEnabled ? (MetricsCollector) this.collectorProvider.get()
				: (MetricsCollector) this.noOpCollectorProvider.get();
	}

	@Override
	public MetricsCollector get() {
		return getCollector();
	}
}
