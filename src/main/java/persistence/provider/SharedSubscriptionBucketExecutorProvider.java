/*
 * Lazily builds one fixed-size ThreadPoolExecutor for shared subscription bucket work, wrapped in
 * Guava's listening decorator. A shutdown hook registered in the constructor stops it. The pool is
 * built on the first getSharedSubscriptionBucketExecutor or get call and reused afterwards.
 */
package persistence.provider;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.cluster4.ClusterIdGenerator;
import app.guice.annotations.SingleThreadExecutor;
import app.runtime.ThreadFactories;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;
import config2.ConfigReader;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class SharedSubscriptionBucketExecutorProvider implements Provider<ListeningExecutorService> {

    private final @NotNull ConfigReader configuration;
    private final @NotNull ClusterIdGenerator nodeIdentity;
    private @Nullable ListeningExecutorService bucketExecutor;

    @Inject
    public SharedSubscriptionBucketExecutorProvider(@NotNull ConfigReader configuration,
                                                    @NotNull ClusterIdGenerator nodeIdentity,
                                                    @NotNull ShutdownHookRegistry shutdownHookRegistry) {
        this.configuration = configuration;
        this.nodeIdentity = nodeIdentity;

        // Registered before the executor exists, hence the null check when shutdown runs before
        // any pool was requested.
        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Shared Subscription Bucket Executor shutdown";
            }

            @Override
            public void run() {
                if (bucketExecutor == null) {
                    return;
                }
                bucketExecutor.shutdown();
            }
        });
    }

    @LazySingleton
    @SingleThreadExecutor
    public @NotNull ListeningExecutorService getSharedSubscriptionBucketExecutor() {
        if (bucketExecutor == null) {
            // Reads the same two config keys as RetainedBucketExecutorProvider, so both pools get
            // the same size and idle timeout while keeping separate threads and names; the size
            // comes from config, not from the qualifier annotation.
            final int threads = configuration.getInt("persistence.bucket.executor.size");
            final int keepAlive = configuration.getInt("persistence.bucket.executor.timeout");

            final ThreadFactory threadFactory =
                    ThreadFactories.create("shared-subscription-bucket-executor-%d," + nodeIdentity.getClusterId());

            // Equal core and maximum with an unbounded queue keep the pool at threads workers,
            // with extra tasks waiting in the queue; threads below 1 makes the constructor throw
            // IllegalArgumentException.
            final ThreadPoolExecutor executor = new ThreadPoolExecutor(threads,
                    threads,
                    keepAlive,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    threadFactory);

            // Lets idle core threads end after keepAlive seconds, so an idle pool shrinks to no
            // threads; keepAlive must be above 0 or this call throws IllegalArgumentException.
            executor.allowCoreThreadTimeOut(true);
            bucketExecutor =
                    MoreExecutors.listeningDecorator(executor);
        }
        return bucketExecutor;
    }

    @Override
    @LazySingleton
    @SingleThreadExecutor
    public @NotNull ListeningExecutorService get() {
        return getSharedSubscriptionBucketExecutor();
    }
}
