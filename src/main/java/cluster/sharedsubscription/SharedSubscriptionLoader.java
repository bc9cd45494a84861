package cluster.sharedsubscription;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import executors.SharedSubscriptionInformationExecutor;

import persistence.AbstractPersistenceService;
import core.PersistenceContext;

import javax.inject.Inject;

/**
 * Runs the base persistence service over the shared subscription snapshot on the shared
 * subscription information executor, as the retained message and client snapshots do.
 */
@LazySingleton
public class SharedSubscriptionLoader extends AbstractPersistenceService<SharedSubscriptionKey> {

    @Inject
    SharedSubscriptionLoader(
            final @NotNull PersistenceContext context,
            final @NotNull SharedSubscriptionPersistence sharedSubscriptionPersistence,
            @SharedSubscriptionInformationExecutor final @NotNull ListeningExecutorService backgroundExecutor) {
        super(sharedSubscriptionPersistence, context, backgroundExecutor);
    }
}
