package retained;

import app.guice.annotations.BlockingExecutor;
import app.metrics.gauges.ReadCounterGauge;
import app.metrics2.MetricNames;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import retained3.AsyncRetainedStore;
import retained3.RetainedStore;
import retainedstorage.AsyncRetainedStoreImpl;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The asynchronous retained store: the retained store bound for this node, its operations run on
 * the retained messages' bucket executor.
 */
public class AsyncRetainedStoreProvider implements Provider<AsyncRetainedStore> {

    private final @NotNull RetainedStore retainedStore;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull MetricRegistry metricRegistry;

    @Inject
    public AsyncRetainedStoreProvider(final @NotNull RetainedStore retainedStore,
                                      final @NotNull @BlockingExecutor ListeningExecutorService executor,
                                      final @NotNull MetricRegistry metricRegistry) {
        this.retainedStore = retainedStore;
        this.executor = executor;
        this.metricRegistry = metricRegistry;
    }

    /** Also registers the store's size as the dashboard's retained message count. */
    @Override
    public @NotNull AsyncRetainedStore get() {
        final AsyncRetainedStore store = new AsyncRetainedStoreImpl(retainedStore, executor);
        metricRegistry.gauge(MetricNames.SECOND_LONG_GAUGE.getName(), () -> new ReadCounterGauge(store));
        return store;
    }
}
