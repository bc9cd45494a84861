/*
 * Picks the payload persistence implementation from configuration read once in the constructor.
 * Each get then only delegates to the matching injected provider, so the setting is not read
 * again.
 */
package payload;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import storage.PersistenceType;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Chooses the payload persistence by "payload-persistence.type": FILE_NATIVE (the default) gives the
 * Xodus store, FILE the RocksDB store.
 */
@LazySingleton
public class PayloadPersistenceProvider implements Provider<PayloadPersistence> {

    private final @NotNull Provider<FileNativePayloadStore> fileNativeProvider;
    private final @NotNull Provider<RocksPayloadStore> rocksProvider;
    private final @NotNull PersistenceType persistenceType;

    @Inject
    public PayloadPersistenceProvider(final @NotNull Provider<FileNativePayloadStore> fileNativeProvider,
                                      final @NotNull Provider<RocksPayloadStore> rocksProvider,
                                      final @NotNull ConfigReader configReader) {
        this.fileNativeProvider = fileNativeProvider;
        this.rocksProvider = rocksProvider;
        // The raw config string goes to PersistenceType.fromString, which decides how any value
        // maps to a type.
        persistenceType = PersistenceType.fromString(configReader.getString("payload-persistence.type"));
    }

    @Override
    public @NotNull PayloadPersistence get() {
        // Every type other than FILE_NATIVE, FILE included, yields the RocksDB store.
        return persistenceType == PersistenceType.FILE_NATIVE ? fileNativeProvider.get() : rocksProvider.get();
    }
}
