/*
 * Republishes an expired message under "$expired/" plus its original topic, tagged with the
 * subscriber that missed it and the time it expired. publishExpiredMessage first updates the
 * expiry metrics. It then returns an already completed null future when the feature is off or the
 * topic already carries an expired marker. The subscriber string decides the origin properties: a
 * consumer key, a shared subscription name, or a plain client ID. An exception thrown while
 * building the copy or starting its publish sends the original message to
 * DroppedMessageRegistry.dropExpiredMessage, and the method returns a completed future holding
 * failedResult.
 */
package app.expired;

import config2.ConfigContext;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import consumer.SharedSubscriptionServiceImpl;

import app.metrics2.MetricSet;

import app.mqtt.response.DeliveryStatus;

import qos.Qos;

import app.mqtt.base.UserProperties2;

import app.userproperties.UserProperty;

import publish2.PublishService2;

import app.clientsession.SharedSubscriptionManager;

import payload.PayloadDecodeException;

import payload.PayloadReader;

import app.runtime.ExpiryCalculator;

import publish.PublishMessage;

import publish.PublishMessageBuilder;

import app.cluster4.ClusterIdGenerator;

import publish2.PublishInterceptor;

import extension.DroppedMessageRegistry;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ExpiredMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ExpiredMessageHandler.class);

    @NotNull
    public static final String expiredTopicPrefix = "$expired/";

    @NotNull
    private static final String expiredPropertyPrefix = "hmq-exp-";

    @NotNull
    private static final String timestampPropertyKey = expiredPropertyPrefix + "timestamp";

    @NotNull
    private static final String originPropertyKey = expiredPropertyPrefix + "origin";

    @NotNull
    private static final String clientOriginValue = "client";

    @NotNull
    private static final String sharedSubscriptionOriginValue = "shared-subscription";

    @NotNull
    private static final String consumerOriginValue = "consumer";

    @NotNull
    private static final UserProperty clientOriginProperty = UserProperty.of(
            originPropertyKey,
            clientOriginValue);

    @NotNull
    private static final UserProperty sharedSubscriptionOriginProperty = UserProperty.of(
            originPropertyKey,
            sharedSubscriptionOriginValue);

    @NotNull
    private static final UserProperty consumerOriginProperty = UserProperty.of(
            originPropertyKey,
            consumerOriginValue);

    @NotNull
    private static final String clientProperty = expiredPropertyPrefix + "client";

    @NotNull
    private static final String sharedSubscriptionProperty = expiredPropertyPrefix + "shared-subscription";

    @NotNull
    private static final String consumerProperty = expiredPropertyPrefix + "consumer";

    /**
     * A single completed result with DeliveryStatus.FAILED and 0, returned when the expired copy
     * cannot be created.
     */
    public static final PublishService2.PublishResult failedResult = new PublishService2.PublishResult(DeliveryStatus.FAILED, 0);

    @NotNull
    private final ConfigContext hiveConfig;

    @NotNull
    private final ClusterIdGenerator nodeIdProvider;

    @NotNull
    private final PublishInterceptor publisher;

    @NotNull
    private final MetricSet metrics;

    @NotNull
    private final PayloadReader payloadCodec;

    /**
     * Receives the original expired message when building or publishing its copy throws.
     */
    @NotNull
    private final DroppedMessageRegistry fallbackHandler;

    @Inject
    public ExpiredMessageHandler(
            @NotNull ConfigContext hiveConfig,
            @NotNull ClusterIdGenerator nodeIdProvider,
            @NotNull PublishInterceptor publisher,
            @NotNull MetricSet metrics,
            @NotNull PayloadReader payloadCodec,
            @NotNull DroppedMessageRegistry fallbackHandler) {
        this.hiveConfig = hiveConfig;
        this.nodeIdProvider = nodeIdProvider;
        this.publisher = publisher;
        this.metrics = metrics;
        this.payloadCodec = payloadCodec;
        this.fallbackHandler = fallbackHandler;
    }

    /**
     * Returns the publish future of the copy, a completed null future when nothing is published,
     * or a completed future with failedResult on error. Exceptions are caught, so callers only
     * need to check the future.
     */
    @NotNull
    public ListenableFuture<?> publishExpiredMessage(
            @NotNull PublishMessage expiredPublish,
            @NotNull String subscriber,
            boolean sharedSubscription) {
        try {
            metrics.expiredMessages().inc();
            // A QoS 2 message with a non-zero packet identifier had an identifier assigned before
            // it expired; these messages are counted separately.
            if (expiredPublish.getPacketIdentifier() != 0 && expiredPublish.getQoS() == Qos.EXACTLY_ONCE) {
                metrics.expiredInflightExactlyOnceMessages().inc();
            }
            if (!hiveConfig.getAddons().isExpiredTopicEnabled()) {
                return Futures.immediateFuture(null);
            }
            // Loop guard: an expired copy that expires again is not wrapped into
            // "$expired/$expired/...".
            if (isExpiredTopic(expiredPublish.getTopic())) {
                return Futures.immediateFuture(null);
            }

            var expiredTopic = expiredTopicPrefix + expiredPublish.getTopic(); // '$expired/' + originalTopic
            long expiryInterval = hiveConfig.getProperties().getLong(
                    "mqtt-addons.expired-messages-topic.message-expiry");

            // Unlike the dead and dropped handlers, the timestamp is derived from the original
            // message's timestamp and its expiry interval through ExpiryCalculator, not from the
            // current time.
            var exPropertiesBuilder = propertiesBuilder(expiredPublish)
                    .add(UserProperty.of(timestampPropertyKey, Long.toString(
                            ExpiryCalculator.addSecondsToMillis(expiredPublish.getTimestamp(), expiredPublish.getMessageExpiryInterval()))));

            if (sharedSubscription) {
                // A subscriber string starting with "consumer#" is a consumer key. Its consumer ID
                // is obtained through SharedSubscriptionServiceImpl.parseKey.
                if (subscriber.startsWith("consumer#")) {
                    var consumerID = SharedSubscriptionServiceImpl.parseKey(subscriber).getConsumerId();
                    exPropertiesBuilder.add(consumerOriginProperty).add(UserProperty.of(
                            consumerProperty,
                            consumerID));
                } else {
                    // Other shared subscribers have their shard suffix removed and are given the
                    // "$share/" prefix.
                    var sharedSubscriptionId = "$share/" + SharedSubscriptionManager.stripShardSuffix(subscriber);
                    exPropertiesBuilder.add(sharedSubscriptionOriginProperty).add(UserProperty.of(
                            sharedSubscriptionProperty,
                            sharedSubscriptionId));
                }
            } else {
                // For a non-shared subscription, the subscriber string is recorded as the client
                // ID.
                exPropertiesBuilder.add(clientOriginProperty).add(UserProperty.of(
                        clientProperty,
                        subscriber));
            }

            var userProperties = UserProperties2.of(exPropertiesBuilder.build());

            // Payload to be decoded if undecoded
            if (expiredPublish.getPayload() == null) {
                // The decoded payload is stored back onto expiredPublish, which changes the
                // caller's object. If decoding throws PayloadDecodeException, the catch below
                // sends the message to the fallback.
                expiredPublish.setPayload(payloadCodec.decode(expiredPublish.getRawPayload()));
            }

            var expiredMessage = new PublishMessageBuilder.PacketBuilder()
                    .withClusterId(nodeIdProvider.generate())
                    .withTopic(expiredTopic)
                    .withQoS(expiredPublish.getQoS())
                    .withRetain(expiredPublish.isRetain())
                    .withPayload(expiredPublish.getPayload())
                    .withPayloadFormatIndicator(expiredPublish.getPayloadFormatIndicator())
                    .withMessageExpiryInterval(expiryInterval)
                    .withResponseTopic(expiredPublish.getResponseTopic())
                    .withCorrelationData(expiredPublish.getCorrelationData())
                    .withContentType(expiredPublish.getContentType())
                    .withSubscriptionIdentifiers(expiredPublish.getSubscriptionIdentifiers())
                    .withUserProperties(userProperties)
                    .build();

            // The caller receives the publish future directly and can wait for delivery of the
            // copy.
            return publisher.publish(expiredMessage, null);
        } catch (Exception e) {
            // PayloadDecodeException and others
            logger.warn(
                    "Not able to send expired message to {} , reason: {}",
                    expiredTopicPrefix + expiredPublish.getTopic(),
                    e.getMessage());
            // Decode failures are logged without a stack trace; other exceptions also log the
            // stack trace at debug level.
            if (!(e instanceof PayloadDecodeException)) {
                logger.debug("Original Exception:", e);
            }

            // The subscriber is passed as the third argument only for shared subscriptions; for a
            // plain client that argument is null.
            fallbackHandler.dropExpiredMessage(subscriber, expiredPublish, sharedSubscription ? subscriber : null);
            return Futures.immediateFuture(failedResult);
        }
    }

    /**
     * Returns true for topics already on the expiry path, directly or nested under "$dropped/" or
     * "$dead/". "$dead/x" returns false and is counted, so it is republished as
     * "$expired/$dead/x".
     */
    private boolean isExpiredTopic(@NotNull String topic) {
        if (topic.charAt(0) != '$') {
            return false;
        }
        if (topic.startsWith(expiredTopicPrefix)) {
            metrics.expiredMessagesFromExpiredTopic().inc();
            return true;
        }
        if (topic.startsWith("$dropped/$expired/") ||
                topic.startsWith("$dropped/$dead/$expired/") ||
                topic.startsWith("$dead/$expired/") ||
                topic.startsWith("$dead/$dropped/$expired/")) {
            return true;
        }
        if (topic.startsWith("$dead/")) {
            metrics.expiredMessagesFromDeadTopic().inc();
        }
        return false;
    }

    @NotNull
    private static ImmutableList.Builder<UserProperty> propertiesBuilder(
            @NotNull PublishMessage message) {
        var current = message.getUserProperties().asList();
        // Exactly three entries are added after the originals: the timestamp, the origin, and the
        // client, consumer or shared-subscription ID.
        return ImmutableList.<UserProperty>builderWithExpectedSize(
                        current.size() + 3) // 3 extra properties
                .addAll(current);
    }
}
