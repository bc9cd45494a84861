package filestore;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import retainedstorage.RocksRetainedStore;
import retainedstorage.RetainedStoreEngines;

import javax.inject.Inject;

/**
 * The default retained message store (RocksDB) that persistence.provider.TelmeLinPersistenceProvider
 * selects from the configuration.
 */
@LazySingleton
public class DefaultRetainedMessageStore extends RocksRetainedStore {

    @Inject
    public DefaultRetainedMessageStore(final @NotNull RetainedStoreEngines engines) {
        super(engines);
    }
}
