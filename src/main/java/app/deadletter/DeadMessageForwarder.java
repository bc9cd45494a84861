/*
 * Republishes a message that a subscriber could not consume as a copy under "$dead/" plus its
 * original topic, provided the dead-topic add-on is enabled in configuration. handleDeadMessage
 * counts each call, then skips any message whose topic already carries a dead-letter marker, so a
 * dead copy never produces another dead copy. The copy keeps the original's QoS, retain flag,
 * payload and MQTT 5 metadata. It gets a new cluster ID and a configured expiry, and it carries
 * the original user properties plus origin, client and timestamp entries. Publishing is
 * asynchronous, and a failure is passed on for logging rather than thrown.
 */
package app.deadletter;

import app.futures.FutureUtils;

import config2.ConfigContext;

import com.google.common.collect.ImmutableList;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.cluster4.ClusterIdGenerator;

import app.metrics2.MetricSet;

import app.mqtt.base.UserProperties2;

import app.userproperties.UserProperty;

import publish.PublishMessage;

import publish.PublishMessageBuilder;

import publish2.PublishInterceptor;

import javax.inject.Inject;

@LazySingleton
public class DeadMessageForwarder {
    /**
     * Public; handleDeadMessage prepends it to build the target topic, and isDeadTopic tests for
     * it.
     */
    @NotNull
    public static final String deadTopicPrefix = "$dead/";

    /**
     * Every added user-property key starts with this prefix, e.g. "hmq-dead-timestamp" and
     * "hmq-dead-origin".
     */
    @NotNull
    private static final String deadPropertyPrefix = "hmq-dead-";

    @NotNull
    private static final String timestampPropertyKey = deadPropertyPrefix + "timestamp";

    @NotNull
    private static final String originPropertyKey = deadPropertyPrefix + "origin";

    @NotNull
    private static final String clientOriginValue = "client";

    @NotNull
    private static final String extensionOriginValue = "extension";

    /**
     * The origin value is client when a subscriber client ID is given and extension when the ID is
     * null.
     */
    @NotNull
    private static final UserProperty clientOriginProperty = UserProperty.of(originPropertyKey, clientOriginValue);

    @NotNull
    private static final UserProperty extensionOriginProperty = UserProperty.of(originPropertyKey, extensionOriginValue);

    @NotNull
    private static final String clientProperty = deadPropertyPrefix + "client";

    /**
     * Capacity hint for the property list. The client case adds origin, client and timestamp,
     * which is three entries; the extension case adds only two.
     */
    private static final int extraPropertyCount = 3;

    @NotNull
    private final ConfigContext hiveConfig;

    @NotNull
    private final ClusterIdGenerator nodeIdProvider;

    @NotNull
    private final PublishInterceptor publisher;

    @NotNull
    private final MetricSet metrics;

    @Inject
    public DeadMessageForwarder(
            @NotNull ConfigContext hiveConfig,
            @NotNull ClusterIdGenerator nodeIdProvider,
            @NotNull PublishInterceptor publisher,
            @NotNull MetricSet metrics) {
        this.hiveConfig = hiveConfig;
        this.nodeIdProvider = nodeIdProvider;
        this.publisher = publisher;
        this.metrics = metrics;
    }

    /**
     * Publishes MQTT message to a dead-letter topic.
     * @param message message to forward
     * @param clientId client ID of subscriber that failed to consume the message or null, if subscriber was from an extension subscription
     */
    public void handleDeadMessage(
            @NotNull PublishMessage message,
            @Nullable String clientId) {
        // The counter is incremented before any check, so it also counts messages that are then
        // skipped because the feature is off or the topic is already dead.
        metrics.deadMessages().inc();
        if (!hiveConfig.getAddons().isDeadTopicEnabled()) {
            return;
        }

        // Loop guard: without it, a dead copy that also fails delivery would produce
        // "$dead/$dead/..." messages.
        if (isDeadTopic(message.getTopic())) {
            return;
        }

        // Example: topic "sensors/t1" becomes "$dead/sensors/t1".
        var deadTopic = deadTopicPrefix + message.getTopic(); // '$dead/' + originalTopic
        // The expiry comes from configuration, not from the original message, so the copy's
        // lifetime does not depend on how much lifetime the original had left.
        long expiryInterval = hiveConfig.getProperties().getLong(
                "mqtt-addons.dead-messages-topic.message-expiry");

        ImmutableList.Builder<UserProperty> builder = propertiesBuilder(message);

        if (clientId == null) {
            // no client: the message came from an extension
            builder.add(extensionOriginProperty);
        } else {
            builder.add(clientOriginProperty).add(
                            UserProperty.of(clientProperty, clientId));
        }
        // Wall-clock milliseconds at forwarding time, written as a decimal string because user
        // property values are strings.
        builder.add(UserProperty.of(timestampPropertyKey, Long.toString(System.currentTimeMillis())));

        var userProperties = UserProperties2.of(builder.build());
        var deadMessage = new PublishMessageBuilder.PacketBuilder()
                .withClusterId(nodeIdProvider.generate())
                .withTopic(deadTopic)
                .withQoS(message.getQoS())
                .withRetain(message.isRetain())
                .withPayload(message.getPayload())
                .withPayloadFormatIndicator(message.getPayloadFormatIndicator())
                .withMessageExpiryInterval(expiryInterval)
                .withResponseTopic(message.getResponseTopic())
                .withCorrelationData(message.getCorrelationData())
                .withContentType(message.getContentType())
                .withSubscriptionIdentifiers(message.getSubscriptionIdentifiers())
                .withUserProperties(userProperties)
                .build();

        // The publish future is handed to FutureUtils.logFailure together with a message and is
        // not returned, so handleDeadMessage completes without waiting for delivery.
        FutureUtils.logFailure(
                this.publisher.publish(deadMessage, null),
                "Failed to publish message to $dead topic");
    }

    /**
     * Returns true for topics that already went through the dead-letter path, either directly or
     * after being dropped or expired, e.g. "$expired/$dead/x". A topic without a leading '$'
     * returns at the first check. "$expired/x" and "$dropped/x" return false and are only counted,
     * so they are forwarded as "$dead/$expired/x" and "$dead/$dropped/x".
     */
    private boolean isDeadTopic(@NotNull String topic) {
        if (topic.charAt(0) != '$') {
            return false;
        }
        if (topic.startsWith(deadTopicPrefix)) {
            // Only direct "$dead/" topics increment this counter; the nested prefixes below return
            // true without being counted.
            metrics.deadMessagesFromDeadTopic().inc();
            return true;
        }
        if (topic.startsWith("$dropped/$dead/") ||
                topic.startsWith("$dropped/$expired/$dead/") ||
                topic.startsWith("$expired/$dead/") ||
                topic.startsWith("$expired/$dropped/$dead/")) {
            return true;
        }
        if (topic.startsWith("$expired/")) {
            metrics.deadMessagesFromExpiredTopic().inc();
        } else if (topic.startsWith("$dropped/")) {
            metrics.deadMessagesFromDroppedTopic().inc();
        }
        return false;
    }

    /**
     * Starts a builder pre-filled with the message's existing user properties, so the dead-letter
     * entries come after the originals.
     */
    @NotNull
    private static ImmutableList.Builder<UserProperty> propertiesBuilder(
            @NotNull PublishMessage message) {
        var current = message.getUserProperties().asList();
        return ImmutableList.<UserProperty>builderWithExpectedSize(
                        current.size() + extraPropertyCount)
                .addAll(current);
    }
}
