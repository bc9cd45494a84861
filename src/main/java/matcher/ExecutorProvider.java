package matcher;

import app.runtime.ThreadFactories;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import config2.ConfigurationDefaults;
import routing.ShardRouter;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The single-writer executors of the bucketed persistences. Keys map to buckets
 * ("persistence.bucket.count"), and every bucket always runs on the same one of the
 * "single_writer.thread_pool_size" single-threaded lanes, so the tasks of one bucket (and so of
 * one key) never run at the same time and run in the order they were submitted.
 */
@Singleton
public class ExecutorProvider {

    /**
     * A task that runs on the lane of one bucket and is handed that bucket's index.
     */
    @FunctionalInterface
    public interface Task {
        Object doTask(int number);
    }

    private final int bucketCount;
    private final int shutdownTimeoutSeconds;
    private final @NotNull ListeningExecutorService @NotNull [] lanes;
    private final @NotNull ThreadPoolExecutor @NotNull [] pools;
    private final @NotNull BucketExecutor bucketExecutor;
    private final @NotNull KeyedExecutor keyedExecutor;
    private final @NotNull TaskExecutor taskExecutor;

    @Inject
    public ExecutorProvider(final @NotNull ConfigReader configReader, final @NotNull ShutdownHookRegistry shutdownHookRegistry) {
        this.bucketCount = configReader.getInt(ConfigurationDefaults.bucketCount);
        this.shutdownTimeoutSeconds = configReader.getInt(ConfigurationDefaults.shutdownTimeout);
        final int laneCount = Math.max(1, Math.min(bucketCount, configReader.getInt(ConfigurationDefaults.singleWriterThreadPoolSize)));
        this.lanes = new ListeningExecutorService[laneCount];
        this.pools = new ThreadPoolExecutor[laneCount];
        for (int i = 0; i < laneCount; i++) {
            pools[i] = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                    ThreadFactories.create("single-writer-" + i));
            lanes[i] = MoreExecutors.listeningDecorator(pools[i]);
        }
        this.bucketExecutor = new BucketExecutor(this);
        this.keyedExecutor = new KeyedExecutor(bucketExecutor);
        this.taskExecutor = new TaskExecutor(bucketExecutor);
        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Single writer executors";
            }

            @Override
            public @NotNull ShutdownPriority priority() {
                return ShutdownPriority.LOW;
            }

            @Override
            public void run() {
                shutdown();
            }
        });
    }

    public int getBucketCount() {
        return bucketCount;
    }

    public int bucketOf(final @NotNull String key) {
        return ShardRouter.getBucketIndex(key, bucketCount);
    }

    /**
     * The lane that runs the tasks of the bucket.
     */
    public @NotNull ListeningExecutorService laneOf(final int bucket) {
        return lanes[Math.floorMod(bucket, lanes.length)];
    }

    /**
     * The tasks that run or wait on the lanes right now.
     */
    public long getPendingTaskCount() {
        long count = 0;
        for (final ThreadPoolExecutor pool : pools) {
            count += pool.getQueue().size() + pool.getActiveCount();
        }
        return count;
    }

    /**
     * The executor on which the tasks of the key's bucket run.
     */
    public @NotNull Executor getExecutor(final @NotNull String key) {
        return laneOf(bucketOf(key));
    }

    public @NotNull KeyedExecutor getKeyedExecutor() {
        return keyedExecutor;
    }

    public @NotNull BucketExecutor getBucketExecutor() {
        return bucketExecutor;
    }

    public @NotNull TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public @NotNull BucketExecutor bucketExecutor() {
        return bucketExecutor;
    }

    /**
     * Lets the queued tasks finish, waiting up to "persistence.shutdown.timeout" seconds for each
     * lane.
     */
    void shutdown() {
        for (final ListeningExecutorService lane : lanes) {
            lane.shutdown();
        }
        for (final ListeningExecutorService lane : lanes) {
            try {
                lane.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
