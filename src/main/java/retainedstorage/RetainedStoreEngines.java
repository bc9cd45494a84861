package retainedstorage;

import app.runtime.PersistenceFolderProvider;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import core.PersistenceContext;
import payload.OrderedByteStore;
import payload.RocksByteStore;
import payload.XodusByteStore;
import persistence.XodusEnvironments;

import javax.inject.Inject;
import java.io.File;

/**
 * Opens the folder of the retained messages once per engine, so that every retained store object
 * of a type (the one the persistence module binds and the one the retained persistence provider
 * hands out) works on the same data: an engine's folder can be opened only once.
 */
@LazySingleton
public class RetainedStoreEngines {

    private final @NotNull ConfigReader configReader;
    private final @NotNull PersistenceFolderProvider persistenceFolderProvider;
    private final @NotNull PersistenceContext persistenceContext;
    private @Nullable OrderedByteStore xodus;
    private @Nullable OrderedByteStore rocks;

    @Inject
    public RetainedStoreEngines(final @NotNull ConfigReader configReader,
                                final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                                final @NotNull PersistenceContext persistenceContext) {
        this.configReader = configReader;
        this.persistenceFolderProvider = persistenceFolderProvider;
        this.persistenceContext = persistenceContext;
    }

    private @NotNull File folder() {
        return persistenceFolderProvider.getSubFolder(AbstractRetainedStore.PERSISTENCE_NAME, AbstractRetainedStore.PERSISTENCE_VERSION);
    }

    /** Xodus, in {@code <data>/persistence/retained_messages/<version>}. */
    public synchronized @NotNull OrderedByteStore xodus() {
        if (xodus == null) {
            xodus = new XodusByteStore(folder(), AbstractRetainedStore.PERSISTENCE_NAME, XodusEnvironments.createConfig(configReader));
            persistenceContext.register(xodus);
        }
        return xodus;
    }

    /** RocksDB, in {@code <data>/persistence/retained_messages/<version>/rocksdb}. */
    public synchronized @NotNull OrderedByteStore rocks() {
        if (rocks == null) {
            rocks = new RocksByteStore(new File(folder(), "rocksdb"));
            persistenceContext.register(rocks);
        }
        return rocks;
    }
}
