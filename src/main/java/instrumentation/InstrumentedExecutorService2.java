package instrumentation;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.ExecutorService;

/**
 * An executor that reports its submitted, running, completed and duration metrics to the registry
 * under the given name.
 */
public class InstrumentedExecutorService2 extends InstrumentedExecutorService {

    public InstrumentedExecutorService2(final @NotNull ExecutorService delegate,
                                        final @NotNull MetricRegistry registry,
                                        final @NotNull String name) {
        super(delegate, registry, name);
    }
}
