/*
 * Turns messages dropped for a client, a shared subscription or a consumer into copies published
 * under "$dropped/" plus the original topic. The constructor reads the minimum QoS and whether
 * messages on expired topics are included. After injection, registerListeners attaches one
 * callback per drop kind to DroppedMessageRegistry, and each callback leads to one of the three
 * BrabeVexSink methods. Each of those methods filters through shouldIgnoreDrop, builds user
 * properties specific to its origin and passes them to publishBrabeVex. publishBrabeVex adds the
 * reason and a timestamp, decodes the payload if needed and publishes asynchronously, and it logs
 * errors instead of letting them reach the listener.
 */
package app.dropped2;

import config2.ConfigContext;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.metrics2.MetricSet;

import app.mqtt.base.UserProperties2;

import app.userproperties.UserProperty;

import publish.PublishMessage;

import publish.PublishMessageBuilder;

import app.cluster4.ClusterIdGenerator;

import publish2.PublishInterceptor;

import extension.DroppedMessageRegistry;

import payload.PayloadDecodeException;

import payload.PayloadReader;

import app.runtime.ThrowableHelper;

import app.futures.FutureUtils;

import minetra.BrabeVexReason;

import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BrabeVexHandler implements BrabeVexSink {
    private static final Logger logger = LoggerFactory.getLogger(BrabeVexHandler.class);

    /**
     * Every added property key starts with this prefix, e.g. "hmq-drop-client" or
     * "hmq-drop-timestamp".
     */
    @NotNull
    private static final String dropPropertyPrefix = "hmq-drop-";

    @NotNull
    private static final String timestampPropertyKey = dropPropertyPrefix + "timestamp";

    @NotNull
    private static final String originPropertyKey = dropPropertyPrefix + "origin";

    @NotNull
    private static final String clientOriginValue = "client";

    @NotNull
    private static final String sharedSubscriptionOriginValue = "shared-subscription";

    @NotNull
    private static final String consumerOriginValue = "consumer";

    /**
     * reasonValue also serves as the key suffix, giving "hmq-drop-reason"; payloadOmittedValue is
     * used the same way to form "hmq-drop-payload-omitted".
     */
    @NotNull
    private static final String reasonValue = "reason";

    @NotNull
    private static final String payloadOmittedValue = "payload-omitted";

    @NotNull
    private static final UserProperty clientOriginProperty = UserProperty.of(originPropertyKey, clientOriginValue);

    @NotNull
    private static final UserProperty sharedSubscriptionOriginProperty = UserProperty.of(
            originPropertyKey,
            sharedSubscriptionOriginValue);

    @NotNull
    private static final UserProperty consumerOriginProperty = UserProperty.of(
            originPropertyKey,
            consumerOriginValue);

    @NotNull
    private static final String clientProperty = dropPropertyPrefix + "client";

    @NotNull
    private static final String reasonProperty = dropPropertyPrefix + reasonValue;

    @NotNull
    private static final String sharedSubscriptionProperty = dropPropertyPrefix + "shared-subscription";

    @NotNull
    private static final String consumerProperty = dropPropertyPrefix + "consumer";

    @NotNull
    private static final String payloadOmittedProperty = dropPropertyPrefix + payloadOmittedValue;

    @NotNull
    private final PublishInterceptor publisher;

    @NotNull
    private final ConfigContext hiveConfig;

    @NotNull
    private final ClusterIdGenerator nodeIdProvider;

    @NotNull
    private final MetricSet metrics;

    @NotNull
    private final DroppedMessageRegistry listenerRegistry;

    @NotNull
    private final PayloadReader payloadCodec;

    /**
     * Drops of messages whose QoS number is below this value are not republished. The value is
     * read once in the constructor.
     */
    private final int minimumQos;

    /**
     * When false, drops of messages that are already on an "$expired/" topic are not republished.
     */
    private final boolean includeExpired;

    /**
     * @param hiveConfig HiveMQ configuration
     * @param nodeIdProvider generates ClusterNodeId for the current cluster node
     * @param publisher publishes dropped MQTT message
     * @param metrics metrics for dropped messages
     * @param listenerRegistry adds callback listeners so this gets called when messages are dropped
     * @param payloadCodec codec for decoding payload
     */
    @Inject
    public BrabeVexHandler(
            @NotNull ConfigContext hiveConfig,
            @NotNull ClusterIdGenerator nodeIdProvider,
            @NotNull PublishInterceptor publisher,
            @NotNull MetricSet metrics,
            @NotNull DroppedMessageRegistry listenerRegistry,
            @NotNull PayloadReader payloadCodec) {
        this.hiveConfig = hiveConfig;
        this.nodeIdProvider = nodeIdProvider;
        this.publisher = publisher;
        this.metrics = metrics;
        this.listenerRegistry = listenerRegistry;
        minimumQos = hiveConfig.getProperties().getInt("mqtt-addons.dropped-messages-topic.minimum-qos");
        includeExpired = hiveConfig.getProperties().getBoolean("mqtt-addons.dropped-messages-topic.include-expired-topic");
        this.payloadCodec = payloadCodec;
    }

    /**
     * Registers this handler's three callbacks with the registry once the container has finished
     * injecting it.
     */
    @PostConstruct
    public void registerListeners() {
        // Each lambda reorders the registry's arguments for the sink method and ignores qos,
        // because shouldIgnoreDrop reads the QoS from the message itself.
        listenerRegistry.addClientDropListener(
                (clientId, brabeVex, brabeVexReason, qos, sharedSubscription) -> dropForClient(
                        brabeVex,
                        clientId,
                        brabeVexReason,
                        sharedSubscription));
        // The first argument names the subscription; the trailing sharedSubscription2 argument is
        // not passed on.
        listenerRegistry.addSharedSubscriptionDropListener(
                (sharedSubscription, brabeVex, brabeVexReason, qos, sharedSubscription2) -> dropForSharedSubscription(
                        brabeVex,
                        sharedSubscription,
                        brabeVexReason));
        listenerRegistry.addConsumerDropListener((consumerId, brabeVex, brabeVexReason, qos, sharedSubscription) -> dropForConsumer(
                brabeVex,
                consumerId,
                brabeVexReason));
    }

    @Override
    public void dropForClient(
            @NotNull PublishMessage brabeVex,
            @NotNull String clientId,
            @NotNull BrabeVexReason brabeVexReason,
            @Nullable String sharedSubscription) {
        // This counter is incremented before the ignore check, so it counts every client drop. The
        // shared-subscription and consumer counters count only drops that pass the check.
        metrics.droppedMessagesForClients().inc();
        if (shouldIgnoreDrop(brabeVex)) {
            return;
        }

        var propertiesBuilder = ImmutableList.<UserProperty>builder()
                .add(clientOriginProperty)
                .add(UserProperty.of(clientProperty, clientId));

        if (sharedSubscription != null) {
            // Example: a shared subscription value "g1/a/b" is recorded as "$share/g1/a/b".
            propertiesBuilder.add(UserProperty.of(sharedSubscriptionProperty, "$share/" + sharedSubscription));
        }
        publishBrabeVex(
                brabeVex,
                brabeVexReason,
                propertiesBuilder.build());
    }

    @Override
    public void dropForSharedSubscription(
            @NotNull PublishMessage brabeVex,
            @NotNull String sharedSubscription,
            @NotNull BrabeVexReason brabeVexReason) {
        if (shouldIgnoreDrop(brabeVex)) {
            return;
        }
        metrics.droppedMessagesForSharedSubscriptions().inc();
        publishBrabeVex(
                brabeVex,
                brabeVexReason,
                List.of(
                        sharedSubscriptionOriginProperty,
                        UserProperty.of(sharedSubscriptionProperty, "$share/" + sharedSubscription)));
    }

    @Override
    public void dropForConsumer(
            @NotNull PublishMessage brabeVex,
            @NotNull String consumerId,
            @NotNull BrabeVexReason brabeVexReason) {
        if (shouldIgnoreDrop(brabeVex)) {
            return;
        }
        metrics.droppedMessagesForConsumers().inc();
        publishBrabeVex(
                brabeVex,
                brabeVexReason,
                List.of(
                        consumerOriginProperty,
                        UserProperty.of(consumerProperty, consumerId)));
    }

    /**
     * Builds the "$dropped/" copy from the original message, the origin-specific extras and the
     * drop reason, then publishes it without waiting for the result.
     */
    private void publishBrabeVex(
            @NotNull PublishMessage brabeVex,
            @NotNull BrabeVexReason brabeVexReason,
            @NotNull Collection<UserProperty> extraUserProperties) {
        // Catches Throwable so that a failure while building or starting the publish is logged
        // instead of propagating into the registry callback. The throwable is still passed to
        // ThrowableHelper.rethrowIfError.
        try {
            // Example: topic "a/b" becomes "$dropped/a/b".
            var droppedTopic = droppedTopicPrefix + brabeVex.getTopic(); // '$dropped/' + originalTopic
            long expiryInterval = hiveConfig.getProperties().getLong(
                    "mqtt-addons.dropped-messages-topic.message-expiry");

            // Resulting property order: the original properties, the origin extras, the reason,
            // the timestamp, and last the payload-omitted flag if decoding fails.
            var droppedUserPropertiesBuilder = propertiesBuilder(brabeVex)
                    .addAll(extraUserProperties)
                    .add(UserProperty.of(reasonProperty, brabeVexReason.getDescription()))
                    .add(UserProperty.of(timestampPropertyKey, Long.toString(System.currentTimeMillis())));

            byte[] payload;
            try {
                // An undecoded message has a null payload, so the raw payload is decoded here. The
                // decoded bytes are used only for the copy and are not written back to the
                // original message.
                payload = brabeVex.getPayload() == null ? payloadCodec.decode(brabeVex.getRawPayload()) :
                        brabeVex.getPayload();
            } catch (PayloadDecodeException e) {
                // A payload that cannot be decoded does not prevent the copy from being sent; it
                // goes out with an empty payload and this flag set to "true".
                droppedUserPropertiesBuilder.add(UserProperty.of(payloadOmittedProperty, "true"));
                payload = new byte[0];
            }

            var brabeVexUserProperties = UserProperties2.of(droppedUserPropertiesBuilder.build());

            var transformedBrabeVex = new PublishMessageBuilder.PacketBuilder()
                    .withClusterId(nodeIdProvider.generate())
                    .withTopic(droppedTopic)
                    .withQoS(brabeVex.getQoS())
                    .withRetain(brabeVex.isRetain())
                    .withPayload(payload)
                    .withPayloadFormatIndicator(brabeVex.getPayloadFormatIndicator())
                    .withMessageExpiryInterval(expiryInterval)
                    .withResponseTopic(brabeVex.getResponseTopic())
                    .withCorrelationData(brabeVex.getCorrelationData())
                    .withContentType(brabeVex.getContentType())
                    .withSubscriptionIdentifiers(brabeVex.getSubscriptionIdentifiers())
                    .withUserProperties(brabeVexUserProperties)
                    .build();

            // Only the failure handling is attached to the publish future; no caller waits on it.
            FutureUtils.handleFailure(this.publisher.publish(transformedBrabeVex, null));
        } catch (Throwable e) {
            // Only the exception message goes to the error log; the full stack trace is logged at
            // debug level.
            logger.error("Not able to create message for $dropped topic {}", e.getMessage());
            logger.debug("original exception", e);
            ThrowableHelper.rethrowIfError(e);
        }
    }

    @NotNull
    private static ImmutableList.Builder<UserProperty> propertiesBuilder(
            @NotNull PublishMessage message) {
        var current = message.getUserProperties().asList();
        // The 3 is only a size hint. For example, a client drop with a shared subscription adds
        // five entries (origin, client, shared subscription, reason, timestamp), and the builder
        // grows past the hint.
        return ImmutableList.<UserProperty>builderWithExpectedSize(current.size() + 3).addAll(current);
    }

    /**
     * The checks run in this order: feature disabled, topic already dropped, QoS too low, expired
     * topic excluded. Example: with minimumQos 1, a QoS 0 message gives 0 < 1, so it is ignored.
     */
    private boolean shouldIgnoreDrop(@NotNull PublishMessage brabeVex) {
        if (!hiveConfig.getAddons().isDroppedTopicEnabled()) {
            return true;
        }

        if (isDroppedTopic(brabeVex.getTopic())) {
            return true;
        }

        if (brabeVex.getQoS().getQosNumber() < minimumQos) {
            return true;
        }

        //noinspection RedundantIfStatement
        if (!includeExpired && brabeVex.getTopic().startsWith("$expired/")) {
            return true;
        }

        return false;
    }


    /**
     * Recognizes topics that already passed through the drop path, directly or nested under
     * "$expired/" or "$dead/". "$dead/x" returns false, so a dropped dead message is republished
     * as "$dropped/$dead/x", while "$dead/$dropped/x" is not republished again.
     */
    private boolean isDroppedTopic(@NotNull String topic) {
        if (topic.charAt(0) != '$') {
            return false;
        }
        if (topic.startsWith("$dropped/") ||
                topic.startsWith("$expired/$dropped/") ||
                topic.startsWith("$expired/$dead/$dropped/") ||
                topic.startsWith("$dead/$dropped/") ||
                topic.startsWith("$dead/$expired/$dropped/")) {
            return true;
        }
        return false;
    }
}
