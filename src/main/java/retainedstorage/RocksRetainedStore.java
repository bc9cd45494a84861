package retainedstorage;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

/**
 * The retained message store of type FILE: RocksDB, in
 * {@code <data>/persistence/retained_messages/<version>/rocksdb}.
 */
@LazySingleton
public class RocksRetainedStore extends AbstractRetainedStore {

    @Inject
    public RocksRetainedStore(final @NotNull RetainedStoreEngines engines) {
        super(engines.rocks());
    }
}
