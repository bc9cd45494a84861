/*
 * Specializes the generic persistence service for PersistedClient by wiring ClientPersistence, the
 * persistence context and the client-information executor into the base class. The constructor is
 * package-private, so instances come through injection or from within this package.
 */
package clients;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import executors.ClientInformationExecutor;
import persistence.AbstractPersistenceService;
import core.PersistenceContext;

import javax.inject.Inject;

@LazySingleton
public class ClientRepository extends AbstractPersistenceService<PersistedClient> {

    @Inject
    ClientRepository(
            final @NotNull PersistenceContext persistenceContext,
            final @NotNull ClientPersistence clientPersistence,
            final @ClientInformationExecutor @NotNull ListeningExecutorService executorService) {
        super(clientPersistence, persistenceContext, executorService);
    }
}
