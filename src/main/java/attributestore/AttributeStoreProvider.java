package attributestore;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class AttributeStoreProvider implements Provider {
    private final Provider<AttributeStoreImpl> persistenceProvider;

    @Inject
    AttributeStoreProvider(final Provider<AttributeStoreImpl> persistenceProvider) {
        this.persistenceProvider = persistenceProvider;
    }

    public AttributeStore getAttributeStore() {
        return persistenceProvider.get();
    }

    @Override
    public Object get() {
        return getAttributeStore();
    }
}
