/*
 * Xodus-backed payload store: it opens an XodusByteStore in the payload_store subfolder for the
 * current version, configured from the ConfigReader, then registers itself with the persistence
 * context.
 */
package payload;

import app.runtime.PersistenceFolderProvider;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import core.PersistenceContext;
import persistence.XodusEnvironments;

import javax.inject.Inject;

/**
 * The payload persistence of type FILE_NATIVE: Xodus, in {@code <data>/persistence/payload_store/<version>}.
 */
@LazySingleton
public class FileNativePayloadStore extends AbstractPayloadStore {

    @Inject
    public FileNativePayloadStore(final @NotNull ConfigReader configReader,
                                  final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                                  final @NotNull PersistenceContext persistenceContext) {
        super(new XodusByteStore(persistenceFolderProvider.getSubFolder(PERSISTENCE_NAME, PERSISTENCE_VERSION),
                PERSISTENCE_NAME, XodusEnvironments.createConfig(configReader)));
        // Registration happens only after the superclass has taken the underlying store.
        persistenceContext.register(this);
    }
}
