/*
 * Makes FileAttributeStore injectable as one shared instance, passing it the configuration,
 * persistence folder, both metric registries and persistence context unchanged.
 */
package retainedstorage;

import app.runtime.PersistenceFolderProvider;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import core.PersistenceContext;
import persistence.MetricsRegistry;
import filestore.FileAttributeStore;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The attribute persistence that app/guice/modules/PersistenceModule binds: the file (Xodus) store.
 */
@Singleton
public class TelmeLinPersistenceImpl extends FileAttributeStore {

    @Inject
    public TelmeLinPersistenceImpl(final @NotNull ConfigReader configReader,
              final @NotNull PersistenceFolderProvider persistenceFolderProvider,
              final @NotNull MetricsRegistry metricsRegistry,
              final @NotNull MetricRegistry metricRegistry,
              final @NotNull PersistenceContext persistenceContext) {
        // Passes every argument in the same order; this subclass adds no state or behaviour of its
        // own.
        super(configReader, persistenceFolderProvider, metricsRegistry, metricRegistry, persistenceContext);
    }
}
