/*
 * Supplies the AttributeStoreService binding by returning the AttributeStoreImpl from the injected
 * provider, so get and getAttributeStore yield the same lazily created singleton.
 */
package attributestore;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import attributes.AttributeStoreService;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class AttributeStoreProvider implements Provider<AttributeStoreService> {
    private final Provider<AttributeStoreImpl> persistenceProvider;

    @Inject
    AttributeStoreProvider(final Provider<AttributeStoreImpl> persistenceProvider) {
        this.persistenceProvider = persistenceProvider;
    }

    public AttributeStoreService getAttributeStore() {
        return persistenceProvider.get();
    }

    @Override
    public AttributeStoreService get() {
        return getAttributeStore();
    }
}
