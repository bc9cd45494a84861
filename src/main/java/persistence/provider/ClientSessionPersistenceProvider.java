/*
 * Supplies ClientSessionPersistence by logging at trace level and returning what the injected
 * Provider<FileClientSessionStore> gives; get and getClientSessionPersistence return the same
 * result.
 */
package persistence.provider;

import persistence.ClientSessionPersistence;
import sessionstore.FileClientSessionStore;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientSessionPersistenceProvider implements Provider<ClientSessionPersistence> {

    private static final Logger log = LoggerFactory.getLogger(ClientSessionPersistenceProvider.class);

    private final Provider<FileClientSessionStore> clientSessionsStore;

    @Inject
    ClientSessionPersistenceProvider(final Provider<FileClientSessionStore> fileClientSessionPersistenceProvider) {
        this.clientSessionsStore = fileClientSessionPersistenceProvider;
    }

    public ClientSessionPersistence getClientSessionPersistence() {
        log.trace("Using file based Client Session Persistence store");
        // Asks the inner provider on every call; @Singleton covers only this provider, so reuse of
        // the store depends on the FileClientSessionStore binding.
        return clientSessionsStore.get();
    }

    @Override
    public ClientSessionPersistence get() {
        return getClientSessionPersistence();
    }
}
