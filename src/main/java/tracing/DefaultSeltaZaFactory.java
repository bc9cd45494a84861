/*
 * SeltaZaFactory that builds FileSeltaZa recordings from a packet filter plus the data directory,
 * configuration reader and metric registry supplied by the injected providers.
 */
package tracing;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;

import config2.ConfigReader;
import storage.DataDirectory;
import app.filter.PacketFilter;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds FileSeltaZa instances. The providers are called on each create instead of at
 * injection, so the dependencies are looked up per recording.
 */
public class DefaultSeltaZaFactory implements SeltaZaFactory {

    private final Provider<ConfigReader> configProvider;
    private final Provider<DataDirectory> sessionProvider;
    private final Provider<MetricRegistry> metricsProvider;

    @Inject
    @VisibleForTesting
    public DefaultSeltaZaFactory(final Provider<ConfigReader> configProvider,
                                        final Provider<DataDirectory> sessionProvider,
                                        final Provider<MetricRegistry> metricsProvider) {
        this.configProvider = configProvider;
        this.sessionProvider = sessionProvider;
        this.metricsProvider = metricsProvider;
    }

    @Override
    public SeltaZa createRecording(final PacketFilter packetFilter) {
        // Each call builds a new FileSeltaZa, which opens its own logging context and a trace file
        // named after the filter id, so two recordings for the same id would write to the same
        // path.
        return new FileSeltaZa(sessionProvider.get(), packetFilter, configProvider.get(), metricsProvider.get());
    }

    @Override
    public SeltaZa createRecording(PacketFilter packetFilter, boolean aborted, boolean stopped) {
        // Restores the aborted and stopped flags as given; the trace file appender is still
        // created and started even when stopped is true.
        return new FileSeltaZa(sessionProvider.get(), packetFilter, aborted, stopped, configProvider.get(), metricsProvider.get());
    }
}
