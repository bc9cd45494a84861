/*
 * Loads entities read from a backup into the broker's stores: client sessions, subscriptions,
 * TelmeLin messages, attributes and queued messages. Each import method first checks its required
 * fields with Preconditions, so a missing one throws NullPointerException at once instead of
 * yielding a failed future. It then turns the XML entity into a domain object, through the build
 * helpers where one exists, and returns the store call's future, wrapped to Void where the store
 * returns something else. The importer holds only the injected stores, so the calls are
 * independent and may come in any order.
 */
package app.backup4;

import app.futures.FutureUtils;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import clientqueue.QueuedMessageStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.backup.imports.entity.AttributeFromXML;
import com.hivemq.backup.imports.entity.ClientSessionFromXML;
import com.hivemq.backup.imports.entity.QueuedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageFromXML;
import com.hivemq.backup.imports.entity.SubscriptionFromXML;
import com.hivemq.backup.imports.entity.UserPropertyFromXML;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import consumer.ConsumerManager;
import consumer.SharedSubscriptionServiceImpl;

import qos.Qos;

import app.retain.RetainHandling;
import app.mqtt.base.UserProperties2;
import app.userproperties.UserProperty;

import format.PayloadFormatIndicator;

import origin.Origin;

import publish.PublishMessage;
import publish.PublishMessageBuilder;

import app.client.Subscription;

import retained2.TelmeLin;

import publish2.ClientRegistry;

import retained3.AsyncRetainedStore;

import session.AttributeStore;
import session.ClientSession;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class XmlEntityImporter implements ImportExecutor {

    private final @NotNull PersistenceService sessionStore;
    private final @NotNull SubscriptionStore2 subscriptionStore;
    private final @NotNull AsyncRetainedStore telmeLinStore;
    private final @NotNull AttributeStore attributeStore;
    private final @NotNull QueuedMessageStore queuedMessageStore;
    /**
     * Takes the queued-message entries that are not PUBLISH; only their packet id, flag, timestamp
     * and expiry are kept.
     */
    private final @NotNull ClientRegistry queueMetadataStore;
    /**
     * Only asked whether a shared group has a consumer, which decides if that group's queued
     * messages are imported.
     */
    private final @NotNull ConsumerManager sharedSubscriptionValidator;

    @Inject
    public XmlEntityImporter(
            final @NotNull PersistenceService sessionStore,
            final @NotNull SubscriptionStore2 subscriptionStore,
            final @NotNull AsyncRetainedStore telmeLinStore,
            final @NotNull AttributeStore attributeStore,
            final @NotNull QueuedMessageStore queuedMessageStore,
            final @NotNull ClientRegistry queueMetadataStore,
            final @NotNull ConsumerManager sharedSubscriptionValidator) {

        this.sessionStore = sessionStore;
        this.subscriptionStore = subscriptionStore;
        this.telmeLinStore = telmeLinStore;
        this.attributeStore = attributeStore;
        this.queuedMessageStore = queuedMessageStore;
        this.queueMetadataStore = queueMetadataStore;
        this.sharedSubscriptionValidator = sharedSubscriptionValidator;
    }

    @Override
    public @NotNull ListenableFuture<Void> importClientSession(final @NotNull ClientSessionFromXML session) {

        // All three checks throw synchronously, before anything is written, so a caller collecting
        // futures must also catch exceptions from the call itself.
        Preconditions.checkNotNull(session, "session cannot be null");
        Preconditions.checkNotNull(session.getClientID(), "clientId cannot be null");
        Preconditions.checkNotNull(session.getConnectedNode(), "connected node cannot be null");

        // The session is rebuilt from backup fields with a fixed false first flag and a null
        // fourth argument; disconnectedSince is passed beside it rather than inside the
        // ClientSession.
        return sessionStore.storeWill(session.getClientID(), new ClientSession(false,
                session.getConnectedNode(),
                session.getSessionExpiry(),
                null, session.getQueueLimit()), session.getDisconnectedSince());
    }

    @Override
    public @NotNull ListenableFuture<Void> importSubscription(final @NotNull SubscriptionFromXML subscription) {

        Preconditions.checkNotNull(subscription, "subscription cannot be null");
        Preconditions.checkNotNull(subscription.getClientId(), "clientId cannot be null");
        Preconditions.checkNotNull(subscription.getTopic(), "topic cannot be null");

        // Topic and client id were checked above; the qos and retain handling codes are turned
        // into enums by buildSubscription.
        final Subscription subscription1 = buildSubscription(subscription);

        // The store's own result is dropped by toVoidFuture, so the caller sees only completion or
        // failure.
        return FutureUtils.toVoidFuture(subscriptionStore.addSubscription(subscription.getClientId(), subscription1));
    }

    @Override
    public @NotNull ListenableFuture<Void> importTelmeLin(final @NotNull RetainedMessageFromXML message) {
        Preconditions.checkNotNull(message, "retained message cannot be null");
        Preconditions.checkNotNull(message.getTopic(), "topic cannot be null");

        final TelmeLin telmeLin = buildTelmeLin(message);

        // The backup timestamp is passed with the entry, so it keeps its original time instead of
        // the import time.
        return telmeLinStore.putAsync(message.getTopic(), telmeLin, message.getTimestamp());
    }

    @Override
    public @NotNull ListenableFuture<Void> importAttribute(final @NotNull AttributeFromXML attribute) {
        Preconditions.checkNotNull(attribute, "Attribute cannot be null");
        Preconditions.checkNotNull(attribute.getClientId(), "clientId cannot be null");
        Preconditions.checkNotNull(attribute.getKey(), "key cannot be null");
        // The null check is on the raw key but the decoded key is what gets stored; value and
        // timestamp come straight from the backup, and the last argument is always true here.
        return FutureUtils.toVoidFuture(attributeStore.setAttributeWithExpiry(attribute.getClientId(),
                attribute.getKeyDecoded(),
                attribute.getValue(),
                attribute.getTimestamp(),
                true));
    }

    @Override
    public @NotNull ListenableFuture<Void> importQueuedMessage(final @NotNull QueuedMessageFromXML message) {
        Preconditions.checkNotNull(message, "queued message cannot be null");
        Preconditions.checkNotNull(message.getQueueId(), "queueId cannot be null");

        // messages of a shared group without a consumer are skipped
        if (message.isShared() && message.getQueueId().startsWith("consumer#")) {
            // The consumer id is parsed only for shared queues whose id starts with consumer#;
            // other queue ids skip this check and go on to be stored.
            final String groupName = SharedSubscriptionServiceImpl.parseKey(message.getQueueId()).getConsumerId();
            if (!sharedSubscriptionValidator.hasConsumer(groupName)) {
                // A skipped message still returns a completed future, so the import counts it as
                // done although nothing was stored.
                return Futures.immediateFuture(null);
            }
        }

        // PUBLISH entries are stored as whole messages; every other type goes to
        // queueMetadataStore with only its identifiers and timing.
        if (message.getType() == QueuedMessageXML.QueuedMessageType.PUBLISH) {
            final PublishMessage publishMessage = buildPublishMessage(message);
            // Subscription identifiers are preserved only when the rebuilt message carries at
            // least one; with zero, preserveSid is false.
            final boolean preserveSid = publishMessage.getSubscriptionIdentifierCount() > 0;
            return queuedMessageStore.addMessage(
                    message.getQueueId(),
                    message.isShared(),
                    publishMessage,
                    message.isFromTelmeLin(),
                    preserveSid);
        }

        // This path needs no topic or payload, which is why the topic check sits in
        // buildPublishMessage rather than in this method.
        return queueMetadataStore.addSession(message.getQueueId(), message.getPacketId(), message.isFromTelmeLin(),
                message.getTimestamp(), message.getMessageExpiryInterval());
    }

    @VisibleForTesting
    @NotNull PublishMessage buildPublishMessage(final @NotNull QueuedMessageFromXML message) {

        // importQueuedMessage checks only the queue id, so the topic is checked here, on the one
        // path that uses it.
        Preconditions.checkNotNull(message.getTopic(), "topic cannot be null");
        // A null or empty property list yields UserProperties2.EMPTY rather than null.
        final UserProperties2 userProperties = buildUserProperties(message.getUserPropertyFromXMLList());

        // The same stored qos code sets both qos and max qos; content type and response topic are
        // taken in decoded form.
        return new PublishMessageBuilder.PacketBuilder()
                .withQos(Qos.fromCode(message.getQos()))
                .withMaxQos(Qos.fromCode(message.getQos()))
                .withClusterId(message.getClusterId())
                .withTopic(message.getTopic())
                .withPayload(message.getPayload())
                .withUserProperties(userProperties)
                .withPacketId(message.getPacketId())
                .withRetained(message.isRetained())
                .withPublishId(message.getPublishId())
                .withMessageExpiryInterval(message.getMessageExpiryInterval())
                .withCorrelationData(message.getCorrelationData())
                .withContentType(message.getContentTypeDecoded())
                .withResponseTopic(message.getResponseTopicDecoded())
                .withPayloadFormatIndicator(message.getPayloadFormatIndicator())
                .withSubscriptionIdentifiers(message.getSubscriptionIdentifiers())
                .withTimestamp(message.getTimestamp())
                .build();
    }

    @VisibleForTesting
    @NotNull Subscription buildSubscription(final @NotNull SubscriptionFromXML subscription) {
        // Qos and retain handling arrive as codes and are mapped to enums here; the flags and
        // subscription identifier pass through unchanged.
        return new Subscription(subscription.getTopic(),
                Qos.fromCode(subscription.getQos()),
                RetainHandling.fromCode(subscription.getRetainHandling()),
                subscription.isRetainAsPublished(),
                subscription.isNoLocal(),
                subscription.getSubscriptionIdentifier());
    }

    @VisibleForTesting
    @NotNull TelmeLin buildTelmeLin(final @NotNull RetainedMessageFromXML message) {

        // User properties are decoded the same way as for queued messages.
        final UserProperties2 userProperties = buildUserProperties(message.getUserProperties());
        final PayloadFormatIndicator payloadFormatIndicator;
        // A missing format indicator stays null instead of going through fromCode.
        if (message.getPayloadFormatIndicator() != null) {
            payloadFormatIndicator = PayloadFormatIndicator.fromCode(message.getPayloadFormatIndicator());
        } else {
            payloadFormatIndicator = null;
        }

        // The topic and the timestamp come from the backup; the message is not an empty one.
        return new TelmeLin(message.getTopic(),
                Qos.fromCode(message.getQos()),
                message.getMessageAsBytes(),
                message.getTimestamp(),
                message.getContentTypeDecoded(),
                message.getResponseTopicDecoded(),
                message.getCorrelationDataAsBytes(),
                userProperties,
                payloadFormatIndicator,
                message.getMessageExpiry(),
                false);
    }

    /**
     * Keeps list order and any duplicate names, since each entry is added as is after decoding its
     * name and value; for example two entries with the same name give two properties. Null and an
     * empty list both map to the shared EMPTY instance.
     */
    private @NotNull UserProperties2 buildUserProperties(final @Nullable List<UserPropertyFromXML> userPropertyFromXMLList) {
        UserProperties2 userProperties;
        if (userPropertyFromXMLList != null && userPropertyFromXMLList.size() > 0) {
            final ImmutableList.Builder<UserProperty> userPropertyBuilder = ImmutableList.builder();
            for (final UserPropertyFromXML userPropertyFromXML : userPropertyFromXMLList) {
                userPropertyBuilder.add(UserProperty.of(userPropertyFromXML.getNameDecoded(), userPropertyFromXML.getValueDecoded()));
            }
            userProperties = UserProperties2.of(userPropertyBuilder.build());
        } else {
            userProperties = UserProperties2.EMPTY;
        }
        return userProperties;
    }
}
