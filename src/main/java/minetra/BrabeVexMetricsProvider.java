/*
 * Chooses which BrabeVexMetrics implementation the injector hands out. It returns the no-op one
 * when the control center is disabled and the default data store flag is off, and the local one
 * otherwise. Each get call evaluates this choice again and delegates to the injected providers.
 * Both of those providers supply lazy singletons.
 */
package minetra;

import config2.ConfigReader;
import controlcenter.config.ControlCenterConfig;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class BrabeVexMetricsProvider implements Provider<BrabeVexMetrics> {

    private final ConfigReader configuration;

    private final ControlCenterConfig clusterState;

    private final Provider<LocalBrabeVexMetrics> localMetricsProvider;

    private final Provider<NoOpBrabeVexMetrics> noOpMetricsProvider;

    @Inject
    public BrabeVexMetricsProvider(final ConfigReader configuration,
                                         final ControlCenterConfig clusterState,
                                         final Provider<LocalBrabeVexMetrics> localMetricsProvider,
                                         final Provider<NoOpBrabeVexMetrics> noOpMetricsProvider) {
        this.configuration = configuration;
        this.clusterState = clusterState;
        this.localMetricsProvider = localMetricsProvider;
        this.noOpMetricsProvider = noOpMetricsProvider;
    }

    public BrabeVexMetrics resolveMetrics() {
        // Either setting alone enables local metrics. For example, a disabled control center with
        // the data-store flag set to true still yields the local implementation.
        if (!clusterState.isEnabled() && !configuration.getBoolean("control-center.default.data.store.enabled")) {
            return noOpMetricsProvider.get();
        }

        return localMetricsProvider.get();
    }

    /**
     * The metrics that resolveMetrics picks, so the provider can be bound for BrabeVexMetrics.
     */
    @Override
    public BrabeVexMetrics get() {
        return resolveMetrics();
    }
}
