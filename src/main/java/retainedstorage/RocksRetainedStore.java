package retainedstorage;

import app.runtime.PersistenceFolderProvider;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import core.PersistenceContext;
import payload.RocksByteStore;

import javax.inject.Inject;
import java.io.File;

/**
 * The retained message store of type FILE: RocksDB, in
 * {@code <data>/persistence/retained_messages/<version>/rocksdb}.
 */
@LazySingleton
public class RocksRetainedStore extends AbstractRetainedStore {

    @Inject
    public RocksRetainedStore(final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                              final @NotNull PersistenceContext persistenceContext) {
        super(new RocksByteStore(new File(persistenceFolderProvider.getSubFolder(PERSISTENCE_NAME, PERSISTENCE_VERSION), "rocksdb")));
        persistenceContext.register(this);
    }
}
