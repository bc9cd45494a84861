/*
 * Gives the FILE payload persistence a RocksDB byte store in the rocksdb folder under its
 * versioned sub folder and registers it with the persistence context, so it is closed with the
 * other persistences.
 */
package payload;

import app.runtime.PersistenceFolderProvider;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import core.PersistenceContext;

import javax.inject.Inject;
import java.io.File;

/**
 * The payload persistence of type FILE: RocksDB, in {@code <data>/persistence/payload_store/<version>/rocksdb}.
 */
@LazySingleton
public class RocksPayloadStore extends AbstractPayloadStore {

    @Inject
    public RocksPayloadStore(final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                             final @NotNull PersistenceContext persistenceContext) {
        // RocksByteStore opens the database here, so a failure to open it surfaces as an
        // IllegalStateException during construction.
        super(new RocksByteStore(new File(persistenceFolderProvider.getSubFolder(PERSISTENCE_NAME, PERSISTENCE_VERSION), "rocksdb")));
        persistenceContext.register(this);
    }
}
