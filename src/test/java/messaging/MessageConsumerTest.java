/*
 * Wires the consumer stack together by hand: RecordingSubscriptions stands in for the shared
 * subscription service, DefaultConsumerExecutors runs the queues, and ConsumerManager and
 * ConsumerServiceImpl sit on top of them. The test registers a consumer for one topic filter,
 * expects a subscribe call and a refusal of the same id a second time, then puts a message
 * straight into a queue. It waits until processPublish has run, checks what the consumer received
 * and that the inflight count is back to zero. Finally it removes the consumer and expects an
 * unsubscribe call and a call to destroy.
 */
package messaging;

import auth.AuthContext;
import classloader.ExtensionClassLoader;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;
import config2.ConfigReader;
import consumer.ConsumerManager;
import consumer.ConsumerMessage;
import consumer.ConsumerOptionsBuilderImpl;
import consumer.ConsumerQueue;
import consumer.ConsumerServiceImpl;
import consumer.DefaultConsumerExecutors;
import consumer.SharedSubscriptionService;
import consumer.processing.ConsumerMessageProcessorFactory;
import executor.CallbackExecutor;
import extensions.ExtensionManager;
import org.junit.jupiter.api.Test;
import packets.PublishPacketImpl;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Message consumers through the SDK's ConsumerService: registered with their topic filters, fed
 * the messages of their queue, removed again.
 */
class MessageConsumerTest {

    @Test
    void a_registered_consumer_is_subscribed_receives_its_messages_and_is_removed() throws Exception {
        final RecordingSubscriptions subscriptions = new RecordingSubscriptions();
        // Each timeout schedules its callback on a new single-thread executor, timeout.toMillis()
        // milliseconds later.
        final AuthContext timeouts = (onTimeout, timeout) ->
                Executors.newSingleThreadScheduledExecutor().schedule(onTimeout, timeout.toMillis(), TimeUnit.MILLISECONDS);
        final DefaultConsumerExecutors queues = new DefaultConsumerExecutors(
                new ConsumerMessageProcessorFactory(timeouts, subscriptions, new MetricRegistry()));
        try {
            final ConsumerManager manager = new ConsumerManager(subscriptions, queues, new ExtensionManager(), new ConfigReader());
            // The class loader has no URLs of its own and uses the test's class loader as its
            // parent.
            final ConsumerServiceImpl service = new ConsumerServiceImpl(new CallbackExecutor(), manager,
                    new ExtensionClassLoader(new URL[0], getClass().getClassLoader()));

            final List<String> received = new CopyOnWriteArrayList<>();
            final CountDownLatch destroyed = new CountDownLatch(1);
            final MessageConsumer consumer = new MessageConsumer() {
                @Override
                public void init(final ModifiableConsumerOptions options) {
                }

                @Override
                public void consume(final ConsumerInput input, final ConsumerOutput output) {
                    final PublishPacketImpl publish = (PublishPacketImpl) input.getPublish();
                    // The payload buffer is decoded as UTF-8; orElseThrow fails the consume call
                    // if the publish has no payload.
                    received.add(publish.getTopic() + "=" + StandardCharsets.UTF_8.decode(publish.getPayload().orElseThrow()));
                }

                @Override
                public void destroy(final ModifiableConsumerOptions options) {
                    destroyed.countDown();
                }
            };

            // Waiting on the returned future ensures the subscribe call has been recorded before
            // the next assertion.
            service.registerConsumer("orders-1", new ConsumerOptionsBuilderImpl(new ConfigReader()).topicFilters("shop/+/orders").build(),
                    () -> consumer).get(5, TimeUnit.SECONDS);
            assertEquals(List.of("subscribe orders-1 shop/+/orders"), subscriptions.calls);
            // The duplicate id is expected to fail on the call itself, not through the returned
            // future.
            assertThrows(IllegalArgumentException.class, () -> service.registerConsumer("orders-1",
                    new ConsumerOptionsBuilderImpl(new ConfigReader()).topicFilters("a").build(), () -> consumer));

            final PublishMessage publish = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("shop/berlin/orders")
                    .withQos(Qos.AT_LEAST_ONCE)
                    .withPayload("42".getBytes(StandardCharsets.UTF_8))
                    .build();
            // The message is put into the queue directly under consumer "orders-1" and shard
            // "shard-1", without going through subscription matching.
            queues.enqueue(new ConsumerMessage(publish, "shard-1", "orders-1"));

            // The latch is counted down in processPublish, and the test expects the consumer's
            // consume to have run by then.
            assertTrue(subscriptions.processed.await(5, TimeUnit.SECONDS));
            assertEquals(List.of("shop/berlin/orders=42"), received);
            // The count is zero because processPublish has already decremented the inflight entry
            // for this consumer and shard.
            assertEquals(0, queues.queueFor("shard-1").getInflightCount("orders-1"));

            service.removeConsumer("orders-1").get(5, TimeUnit.SECONDS);
            // Removing the consumer unsubscribes the same filter, which is recorded as the second
            // call.
            assertEquals("unsubscribe orders-1 shop/+/orders", subscriptions.calls.get(1));
            assertTrue(destroyed.await(5, TimeUnit.SECONDS));
        } finally {
            queues.shutdown();
        }
    }

    /**
     * Records subscribe and unsubscribe calls as strings and completes every future at once. Both
     * process callbacks decrement the queue's inflight count for the message's consumer and shard,
     * so it returns to zero after a delivery or a rejection.
     */
    private static class RecordingSubscriptions implements SharedSubscriptionService {

        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch processed = new CountDownLatch(1);

        @Override
        public ListenableFuture<Void> subscribe(final String consumerId, final String topicFilter) {
            calls.add("subscribe " + consumerId + " " + topicFilter);
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> unsubscribe(final String consumerId, final String topicFilter) {
            calls.add("unsubscribe " + consumerId + " " + topicFilter);
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> unsubscribeAll() {
            return Futures.immediateFuture(null);
        }

        @Override
        public void processPublish(final ConsumerMessage message, final ConsumerQueue queue) {
            // The count is decremented before the latch opens, so a test that reads the inflight
            // count after await sees zero.
            queue.decrementInflight(message.getConsumerId(), message.getShard());
            processed.countDown();
        }

        @Override
        public void processPublishRejected(final ConsumerMessage message, final ConsumerQueue queue) {
            queue.decrementInflight(message.getConsumerId(), message.getShard());
        }

        @Override
        public void removeSubscriptionState(final String sharedName) {
        }
    }
}
