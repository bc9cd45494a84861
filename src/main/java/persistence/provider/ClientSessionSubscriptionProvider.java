/*
 * Supplies SubscriptionPersistence from the injected Provider<FileClientSessionSubscriptionStore>,
 * logging at trace level on each request; get only forwards to getClientSessionSubscriptionStore.
 */
package persistence.provider;

import persistence.SubscriptionPersistence;
import sessionstore.FileClientSessionSubscriptionStore;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientSessionSubscriptionProvider implements Provider<SubscriptionPersistence> {

    private static final Logger log = LoggerFactory.getLogger(ClientSessionSubscriptionProvider.class);

    private final Provider<FileClientSessionSubscriptionStore> clientSessionSubscriptionStore;

    @Inject
    ClientSessionSubscriptionProvider(final Provider<FileClientSessionSubscriptionStore> fileClientSessionSubscriptionPersistence) {
        this.clientSessionSubscriptionStore = fileClientSessionSubscriptionPersistence;
    }

    public SubscriptionPersistence getClientSessionSubscriptionStore() {
        log.trace("Using file based ClientSession Subscription store");
        // No instance is cached here, so whether callers share one subscription store depends on
        // the FileClientSessionSubscriptionStore binding, not on this class's @Singleton.
        return clientSessionSubscriptionStore.get();
    }

    @Override
    public SubscriptionPersistence get() {
        return getClientSessionSubscriptionStore();
    }
}
