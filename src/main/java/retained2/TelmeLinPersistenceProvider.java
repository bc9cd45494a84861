package retained2;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import persistence.AbstractPersistenceService;
import core.PersistenceContext;

import executors.RetainedInformationExecutor;

import javax.inject.Inject;

/**
 * Runs the base persistence service on the retained information executor. This is the same pool
 * TelmeLinPersistence uses for its load callbacks.
 */
@LazySingleton
public class TelmeLinPersistenceProvider extends AbstractPersistenceService<EntryRecord> {

    @Inject
    TelmeLinPersistenceProvider(
            final @NotNull PersistenceContext context,
            final @NotNull TelmeLinPersistence telmeLinPersistence,
            @RetainedInformationExecutor final @NotNull ListeningExecutorService backgroundExecutor) {
        super(telmeLinPersistence, context, backgroundExecutor);
    }
}
