package retainedstorage;

import app.runtime.PersistenceFolderProvider;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import core.PersistenceContext;
import payload.XodusByteStore;
import persistence.XodusEnvironments;

import javax.inject.Inject;

/**
 * The retained message store of type FILE_NATIVE: Xodus, in
 * {@code <data>/persistence/retained_messages/<version>}.
 */
@LazySingleton
public class FileNativeRetainedStore extends AbstractRetainedStore {

    @Inject
    public FileNativeRetainedStore(final @NotNull ConfigReader configReader,
                                   final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                                   final @NotNull PersistenceContext persistenceContext) {
        super(new XodusByteStore(persistenceFolderProvider.getSubFolder(PERSISTENCE_NAME, PERSISTENCE_VERSION),
                PERSISTENCE_NAME, XodusEnvironments.createConfig(configReader)));
        persistenceContext.register(this);
    }
}
