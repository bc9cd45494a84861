package retainedstorage;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

/**
 * The retained message store of type FILE_NATIVE: Xodus, in
 * {@code <data>/persistence/retained_messages/<version>}.
 */
@LazySingleton
public class FileNativeRetainedStore extends AbstractRetainedStore {

    @Inject
    public FileNativeRetainedStore(final @NotNull RetainedStoreEngines engines) {
        super(engines.xodus());
    }
}
