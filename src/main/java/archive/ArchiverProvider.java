/*
 * Hands the injector a MetricSet over the injected metric registry.
 */
package archive;

import app.metrics2.MetricSet;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds the one {@link MetricSet} over the program's metric registry.
 */
public class ArchiverProvider implements Provider<MetricSet> {

    private final @NotNull MetricRegistry metricRegistry;

    @Inject
    public ArchiverProvider(final @NotNull MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Override
    public @NotNull MetricSet get() {
        // Each call creates a new MetricSet; all of them share the same registry.
        return new MetricSet(metricRegistry);
    }
}
