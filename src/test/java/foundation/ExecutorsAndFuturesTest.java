/*
 * Exercises the executors built by ExecutorProvider and the FutureUtils combinators. Every
 * provider is configured with 8 buckets and a pool of 3 single-writer threads. The keyed executor
 * must run all tasks for one key in submission order on the bucket that ShardRouter picks for that
 * key, and it must pass a task's failure on through its future. The bucket executor, with false as
 * its second argument, must run buckets 0 to 7 in order. The FutureUtils tests check how failures
 * combine, and each test finishes by running the hook registry handed to the provider.
 */
package foundation;

import app.futures.CombinedException;
import app.futures.DirectFutureUtils;
import app.futures.FutureUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import config2.ConfigReader;
import matcher.BucketExecutor;
import matcher.ExecutorProvider;
import matcher.KeyedExecutor;
import org.junit.jupiter.api.Test;
import routing.ShardRouter;
import shutdown.ShutdownHookRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExecutorsAndFuturesTest {

    /**
     * The bucket count here must match the 8 passed to ShardRouter and the 0–7 lists the tests
     * expect, so a change to it means changing those too.
     */
    private static ExecutorProvider provider(final ShutdownHookRegistry hooks) {
        final Properties settings = new Properties();
        settings.setProperty("persistence.bucket.count", "8");
        settings.setProperty("single_writer.thread_pool_size", "3");
        return new ExecutorProvider(new ConfigReader(settings), hooks);
    }

    @Test
    void tasksOfOneKeyRunOneAfterAnotherOnTheKeysBucket() throws Exception {
        final ShutdownHookRegistry hooks = new ShutdownHookRegistry();
        final ExecutorProvider provider = provider(hooks);
        final KeyedExecutor keyed = provider.getKeyedExecutor();
        // Tasks run on pool threads, so the list they append to is synchronized.
        final List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        final List<ListenableFuture<Integer>> futures = new ArrayList<>();
        // Fifty tasks use the same key; each records its number and returns the bucket index it
        // ran on.
        for (int i = 0; i < 50; i++) {
            final int n = i;
            futures.add(keyed.submit("client-a", bucket -> {
                order.add(n);
                return bucket;
            }, "test"));
        }
        // allAsList keeps the input order, so buckets.get(i) is the result of task i; the
        // 10-second timeout stops a lost task from hanging the test.
        final List<Integer> buckets = Futures.allAsList(futures).get(10, TimeUnit.SECONDS);
        for (int i = 0; i < 50; i++) {
            // The recorded order must equal the submission order, so tasks of one key never
            // overlap or get reordered.
            assertEquals(i, order.get(i));
            // Every task must report the bucket ShardRouter.getBucketIndex gives for client-a with
            // 8 buckets, so one key always maps to one bucket.
            assertEquals(ShardRouter.getBucketIndex("client-a", 8), buckets.get(i));
        }

        // A task that throws must fail its future with an ExecutionException whose cause is the
        // original exception.
        final ListenableFuture<Object> failed = keyed.submit("client-a", bucket -> {
            throw new IllegalStateException("task failed");
        }, "test");
        final ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
        assertInstanceOf(IllegalStateException.class, e.getCause());
        // Runs the hooks collected in the registry handed to the provider.
        hooks.runHooks();
    }

    @Test
    void sequentialRunOverAllBucketsKeepsBucketOrder() throws Exception {
        final ShutdownHookRegistry hooks = new ShutdownHookRegistry();
        final BucketExecutor executor = provider(hooks).getBucketExecutor();
        final List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        // With false as the second argument the run is expected to be sequential: the results and
        // the recorded visit order must both be 0 to 7.
        final List<ListenableFuture<Integer>> futures = executor.executeForAllBuckets(bucket -> {
            order.add(bucket);
            return bucket;
        }, false, "test");
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7), Futures.allAsList(futures).get(10, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7), order);
        hooks.runHooks();
    }

    @Test
    void allOfMapFailsWithEveryFailureWhenCollectingAndWithTheFirstOtherwise() throws Exception {
        // FutureUtils.instance is static, so installing a direct-executor instance here also
        // affects any later code in the same JVM; callbacks then run on the thread that completes
        // each future.
        FutureUtils.instance = new DirectFutureUtils(MoreExecutors.newDirectExecutorService());
        final SettableFuture<String> ok = SettableFuture.create();
        final SettableFuture<String> bad1 = SettableFuture.create();
        final SettableFuture<String> bad2 = SettableFuture.create();
        // Each future maps to a consumer that appends its value to seen, so seen shows which
        // results were delivered.
        final Map<ListenableFuture<String>, FutureUtils.ResultConsumer<String>> map = new HashMap<>();
        final List<String> seen = new ArrayList<>();
        map.put(ok, seen::add);
        map.put(bad1, seen::add);
        map.put(bad2, seen::add);
        final Object result = new Object();

        // The combined future is created before any input completes, so it has to react to
        // completions that happen later.
        final ListenableFuture<Object> collecting = FutureUtils.allOfMapCollecting(map, result);
        ok.set("value");
        bad1.setException(new IllegalStateException("one"));
        bad2.setException(new IllegalStateException("two"));

        // Both failures are gathered into one CombinedException holding two throwables, while only
        // the successful future's consumer runs, which leaves seen as ["value"].
        final ExecutionException e = assertThrows(ExecutionException.class, collecting::get);
        assertInstanceOf(CombinedException.class, e.getCause());
        assertEquals(2, ((CombinedException) e.getCause()).getThrowables().size());
        assertEquals(List.of("value"), seen);

        // allOf, by contrast, fails with the first failure alone: the input order is ok then bad1,
        // so the cause carries "one".
        final ListenableFuture<Void> throwing = FutureUtils.allOf(ImmutableList.of(ok, bad1));
        final ExecutionException first = assertThrows(ExecutionException.class, throwing::get);
        assertEquals("one", first.getCause().getMessage());

        // When every input succeeds, allOfMap completes with the very result object it was given,
        // which assertSame checks.
        assertSame(result, FutureUtils.allOfMap(Map.of(ok, seen::add), result).get());
        // mergeAll fails as soon as any input has failed.
        assertThrows(ExecutionException.class, () -> FutureUtils.mergeAll(ImmutableList.of(ok, bad2)).get());
    }
}
