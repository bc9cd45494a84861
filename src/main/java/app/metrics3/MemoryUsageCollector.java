/*
 * Reports the JVM heap in use as total memory minus free memory from Runtime, and exposes the
 * maximum heap through getMaxMemory.
 */
package app.metrics3;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

@LazySingleton
public class MemoryUsageCollector implements MetricCollector<Long> {

    private final Runtime runtime;

    public MemoryUsageCollector() {

        runtime = Runtime.getRuntime();
    }

    @Override
    @NotNull
    public ListenableFuture<Long> collect() {

        // Example: 512 MB allocated with 200 MB free reports 312 MB. The value moves as the heap
        // grows or is garbage collected.
        return Futures.immediateFuture(runtime.totalMemory() - runtime.freeMemory());
    }

    public long getMaxMemory() {

        return runtime.maxMemory();
    }
}
