package filestore;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import retainedstorage.FileNativeRetainedStore;
import retainedstorage.RetainedStoreEngines;

import javax.inject.Inject;

/**
 * The FILE_NATIVE retained message store (Xodus) that persistence.provider.TelmeLinPersistenceProvider
 * selects from the configuration.
 */
@LazySingleton
public class FileNativeRetainedMessageStore extends FileNativeRetainedStore {

    @Inject
    public FileNativeRetainedMessageStore(final @NotNull RetainedStoreEngines engines) {
        super(engines);
    }
}
