/*
 * Builds message processors that all share one injected auth context, one shared subscription
 * service and one metric registry, and differ only in the queue passed to create. The processor's
 * constructor is package-private, so code outside this package obtains processors through this
 * factory.
 */
package consumer.processing;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import consumer.ConsumerQueue;
import consumer.SharedSubscriptionService;

import auth.AuthContext;

import javax.inject.Inject;

@LazySingleton
public class ConsumerMessageProcessorFactory {

    @NotNull
    private final AuthContext executionContext;
    @NotNull
    private final SharedSubscriptionService deliveryHandler;
    @NotNull
    private final MetricRegistry metricRegistry;

    @Inject
    public ConsumerMessageProcessorFactory(
            final @NotNull AuthContext executionContext,
            final @NotNull SharedSubscriptionService deliveryHandler,
            final @NotNull MetricRegistry metricRegistry) {
        this.executionContext = executionContext;
        this.deliveryHandler = deliveryHandler;
        this.metricRegistry = metricRegistry;
    }

    /**
     * Each call returns a new, not yet started processor; it does nothing until its run method
     * executes on some thread.
     */
    public @NotNull ConsumerMessageProcessor create(final @NotNull ConsumerQueue messageQueue) {
        return new ConsumerMessageProcessor(messageQueue, executionContext,
                deliveryHandler, metricRegistry);
    }
}
