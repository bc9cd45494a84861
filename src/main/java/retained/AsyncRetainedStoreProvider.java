package retained;

import app.guice.annotations.BlockingExecutor;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import retained3.AsyncRetainedStore;
import retained3.RetainedStore;
import retainedstorage.AsyncRetainedStoreImpl;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The asynchronous retained store: the retained store bound for this node, its operations run on
 * the retained messages' bucket executor.
 */
public class AsyncRetainedStoreProvider implements Provider<AsyncRetainedStore> {

    private final @NotNull RetainedStore retainedStore;
    private final @NotNull ListeningExecutorService executor;

    @Inject
    public AsyncRetainedStoreProvider(final @NotNull RetainedStore retainedStore,
                                      final @NotNull @BlockingExecutor ListeningExecutorService executor) {
        this.retainedStore = retainedStore;
        this.executor = executor;
    }

    @Override
    public @NotNull AsyncRetainedStore get() {
        return new AsyncRetainedStoreImpl(retainedStore, executor);
    }
}
