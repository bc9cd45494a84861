/*
 * Gives the file-backed client session store a singleton binding: the injector builds one instance
 * and hands it the dependencies the base store needs.
 */
package sessionstorage;

import app.runtime.PersistenceFolderProvider;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import core.PersistenceContext;
import persistence.MetricsRegistry;
import sessionstore.FileClientSessionStore;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The client session persistence that app/guice/modules/PersistenceModule binds: the file (Xodus)
 * store of client sessions.
 */
@Singleton
public class ClientSessionPersistenceImpl extends FileClientSessionStore {

    /**
     * Takes exactly the base constructor's five arguments in the same order and adds no state or
     * behaviour, so all reading and writing of sessions is done by FileClientSessionStore.
     */
    @Inject
    public ClientSessionPersistenceImpl(final @NotNull ConfigReader configReader,
                                        final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                                        final @NotNull MetricsRegistry metricsRegistry,
                                        final @NotNull MetricRegistry metricRegistry,
                                        final @NotNull PersistenceContext persistenceContext) {
        super(configReader, persistenceFolderProvider, metricsRegistry, metricRegistry, persistenceContext);
    }
}
