/*
 * Injection provider that exposes RecordingDownloaderImpl as a TempFileStore; get and getStore
 * both return what the injected provider gives.
 */
package app.trace.io;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class TempFileStoreProvider implements Provider<TempFileStore> {

    private final Provider<RecordingDownloaderImpl> provider;

    @Inject
    public TempFileStoreProvider(final Provider<RecordingDownloaderImpl> provider) {
        this.provider = provider;
    }

    public TempFileStore getStore() {
        return provider.get();
    }

    @Override
    public TempFileStore get() {
        return getStore();
    }
}
