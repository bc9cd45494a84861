/*
 * Chooses the RetainedStore implementation from config. The constructor reads
 * retained-message-persistence.type once and maps it through PersistenceType.fromName. Each get
 * returns the file native store when that value is FILE_NATIVE and the default store for anything
 * else, taking a fresh instance from the matching injected provider.
 */
package persistence.provider;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;
import filestore.DefaultRetainedMessageStore;
import filestore.FileNativeRetainedMessageStore;
import retained3.RetainedStore;
import storage.PersistenceType;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class TelmeLinPersistenceProvider implements Provider<RetainedStore> {

    private final @NotNull Provider<FileNativeRetainedMessageStore> fileNativePersistenceProvider;
    private final @NotNull Provider<DefaultRetainedMessageStore> defaultPersistenceProvider;
    private final @NotNull PersistenceType persistenceType;

    @Inject
    public TelmeLinPersistenceProvider(
            final @NotNull Provider<FileNativeRetainedMessageStore> fileNativePersistenceProvider,
            final @NotNull Provider<DefaultRetainedMessageStore> defaultPersistenceProvider,
            final @NotNull ConfigReader configReader) {

        this.fileNativePersistenceProvider = fileNativePersistenceProvider;
        this.defaultPersistenceProvider = defaultPersistenceProvider;

        // Read once at construction, so changing the setting later has no effect on this provider.
        persistenceType = PersistenceType.fromName(configReader.getString("retained-message-persistence.type"));
    }

    public @NotNull RetainedStore getTelmeLinPersistence() {
        // Any other value, including null should fromName return one, falls through to the default
        // store.
        if (persistenceType == PersistenceType.FILE_NATIVE) {
            return fileNativePersistenceProvider.get();
        } else {
            return defaultPersistenceProvider.get();
        }
    }

    @Override
    public @NotNull RetainedStore get() {
        return getTelmeLinPersistence();
    }

}
