/*
 * Binds TelmeLinPersistence to the file attribute store: get delegates to getAttributePersistence,
 * which logs at trace level and asks the injected Provider<FileAttributeStore> for an instance on
 * each call. This class keeps no instance itself, so whether every call yields the same store
 * depends on how FileAttributeStore is bound.
 */
package persistence.provider;

import filestore.FileAttributeStore;
import persistence.TelmeLinPersistence;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the file based attribute store, typed as TelmeLinPersistence.
 */
@Singleton
public class AttributePersistenceProvider implements Provider<TelmeLinPersistence> {

    private static final Logger log = LoggerFactory.getLogger(AttributePersistenceProvider.class);

    private final Provider<FileAttributeStore> attributeStore;

    @Inject
    AttributePersistenceProvider(final Provider<FileAttributeStore> fileTelmeLinPersistence) {
        this.attributeStore = fileTelmeLinPersistence;
    }

    public TelmeLinPersistence getAttributePersistence() {
        log.trace("Using file based Attribute Persistence");
        return attributeStore.get();
    }

    @Override
    public TelmeLinPersistence get() {
        return getAttributePersistence();
    }
}
