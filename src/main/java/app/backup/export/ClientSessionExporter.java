/*
 * Writes each client session whose expiry interval is not zero to its own XML file under
 * "client-sessions" in the target directory. Each file holds the session's attributes, its
 * subscriptions, its queued PUBLISH and PUBREL messages, and its stored client attributes.
 * exportData fetches a batch into the cursor through clientSessionPersistence. Then, on the backup
 * executor, it checks the stop flags and writes the batch with exportSessions. It calls itself
 * again until every cursor bucket has ended or a batch ends in a state other than FINISHED. Every
 * exit resets the shared run state before completing the caller's future, and exportedCount counts
 * the files written.
 */
package app.backup.export;

import cluster4.BucketedStore;
import cluster4.ClusterManager;

import config2.ConfigReader;

import backup2.XmlWriters;
import backup2.BackupErrorMessage;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.client.Subscription;

import attributestore.PrimaryKey;
import attributestore.VersionedAttribute;

import persistence.TelmeLinPersistence;

import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;

import storage.DataDirectory;

import app.executors.BackupExecutorBinding;

import app.cluster4.ClusterIdGenerator;

import message.Message2;
import publish.PublishMessage;

import payload.PayloadDecodeException;
import payload.PayloadReader;

import pubrel.MessageWrapper;

import qualifiers.ClusterQualifier;

import clientqueue.AsyncPersistence;
import clientqueue.SubscriptionEntry;

import callback.EndStateChecker;

import bucket.BucketRegistry;

import routing.ShardRouter;

import shutdown.ShutdownHookRegistry;

import app.items.ItemSetHolder;

import app.runtime.ThrowableHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.logstash.logback.argument.StructuredArguments;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cluster5.ClusterMessenger;

import matcher.MessageHolder;

import session.ClientSession;

/**
 * The ClientSessionExporter is responsible for the backup process of the clients sessions.
 *
 */
@LazySingleton
public class ClientSessionExporter extends AbstractDataExporter<ImmutableMap<String, MessageHolder<ClientSession>>> {

    private static final Logger LOG = LoggerFactory.getLogger(ClientSessionExporter.class);

    @NotNull
    private final PersistenceService clientSessionPersistence;
    @NotNull
    private final AsyncPersistence queuedMessagePersistence;
    @NotNull
    private final SubscriptionStore2 subscriptionStore;
    @NotNull
    private final PayloadReader payloadStore;
    @NotNull
    private final TelmeLinPersistence clientAttributeStore;
    @NotNull
    private final ShutdownHookRegistry shutdownState;
    /**
     * Read from the same key the base class uses for the retained cursor; here it selects the
     * shard for attribute lookups.
     */
    private final int bucketCount;


    @Inject
    public ClientSessionExporter(
            @NotNull final PersistenceService clientSessionPersistence,
            @NotNull final AsyncPersistence queuedMessagePersistence,
            @NotNull final SubscriptionStore2 subscriptionStore,
            @NotNull final PayloadReader payloadStore,
            @NotNull final TelmeLinPersistence clientAttributeStore,
            @NotNull final ClusterManager clusterManager,
            @NotNull final ClusterMessenger persistenceService,
            @NotNull final DataDirectory dataDirectory,
            @NotNull @ClusterQualifier final BucketRegistry bucketRegistry,
            @NotNull final ClusterIdGenerator clusterIdGenerator,
            @NotNull @BackupExecutorBinding final ListeningExecutorService executorService,
            @NotNull final ConfigReader configuration,
            @NotNull final ShutdownHookRegistry shutdownState) {
        super(dataDirectory, clusterIdGenerator, configuration, executorService, clusterManager, persistenceService, bucketRegistry);
        this.clientSessionPersistence = clientSessionPersistence;
        this.queuedMessagePersistence = queuedMessagePersistence;
        this.subscriptionStore = subscriptionStore;
        this.payloadStore = payloadStore;
        this.clientAttributeStore = clientAttributeStore;
        this.shutdownState = shutdownState;
        bucketCount = configuration.getInt("persistence.bucket.count");
    }

    @Override
    protected void exportData(
            @Nullable final BucketedStore<ImmutableMap<String, MessageHolder<ClientSession>>> cursor,
            @NotNull final SettableFuture<BackupErrorMessage> okFuture,
            final long startTime) {
        // startExport passes a real cursor for CLIENT_SESSION, so null here means a wrong caller;
        // it fails fast with NullPointerException.
        Preconditions.checkNotNull(cursor, "The future cursor result must never be null");
        // Fills the cursor with the next batch. The batch is read back through cursor.getValue
        // once this future succeeds.
        final ListenableFuture<Void> fetchCursorFuture = clientSessionPersistence.updateSubscriptionsMap(fileWriter, cursor);
        Futures.addCallback(fetchCursorFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void aVoid) {
                // The stop conditions are checked in a fixed order: an explicit abort state first,
                // then cancel, shutdown and replication. Each one resets the state before
                // completing the future, so a waiting caller can start a new export at once.
                if (abortResult.get() != null) {
                    final BackupErrorMessage state = abortResult.get();
                    LOG.debug("Export of client sessions aborted with state: {}.", state);
                    resetState();
                    okFuture.set(state);
                } else if (cancelRequested.get()) {
                    LOG.debug("Export of client sessions canceled by administrative action.");
                    resetState();
                    okFuture.set(BackupErrorMessage.ABORTED_BY_CANCEL);
                } else if (shutdownState.isShuttingDown()) {
                    LOG.debug("Export of client sessions canceled by shut down.");
                    resetState();
                    okFuture.set(BackupErrorMessage.ABORTED_BY_SHUTDOWN);
                } else if (replicationActive.get()) {
                    LOG.debug("Export of client sessions canceled by replication.");
                    resetState();
                    okFuture.set(BackupErrorMessage.ABORTED_BY_REPLICATION);
                } else {
                    try {
                        // Copies the batch into a HashMap before writing. If the cursor holds no
                        // value, requireNonNull throws, and the catch below turns that into an
                        // exceptional future.
                        final BackupErrorMessage backupErrorMessageState = exportSessions((Maps.newHashMap(Objects.requireNonNull(cursor.getValue()))));
                        // Once every bucket has ended, the run finishes with whatever state this
                        // batch produced, FINISHED or not.
                        if (EndStateChecker.allEnded(cursor.getBuckets())) {
                            resetState();
                            if (backupErrorMessageState == BackupErrorMessage.FINISHED) {
                                LOG.debug("Export of {} client sessions finished successful after {}ms.",
                                        exportedCount.get(), (System.currentTimeMillis() - startTime));
                            } else {
                                LOG.debug("Export of client sessions finished with state: {}.", backupErrorMessageState);
                            }
                            okFuture.set(backupErrorMessageState);
                        } else {
                            // With buckets left, a non-FINISHED state such as a disk-space abort
                            // stops the run. FINISHED fetches the next batch; exportData only
                            // registers a new callback and returns.
                            if (backupErrorMessageState != BackupErrorMessage.FINISHED) {
                                resetState();
                                LOG.debug("Export of client sessions finished with state: {}.", backupErrorMessageState);
                                okFuture.set(backupErrorMessageState);
                            } else {
                                exportData(cursor, okFuture, startTime);
                            }
                        }
                    } catch (@NotNull final Exception e) {
                        // Catches runtime failures too, such as a null session from
                        // exportSessions, and completes the future with the exception after
                        // resetting.
                        resetState();
                        okFuture.setException(e);
                    }
                }

            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                ThrowableHelper.rethrowIfError(throwable);
                resetState();
                okFuture.setException(throwable);
            }

        }, executorService);
    }

    /**
     * Writes one batch and returns FINISHED, or the first stop state met. Files written before a
     * stop stay on disk. Example: a cancel arriving after 40 of 100 sessions are written returns
     * ABORTED_BY_CANCEL with those 40 files kept and exportedCount raised by 40.
     */
    @VisibleForTesting
    @NotNull
    BackupErrorMessage exportSessions(@Nullable final Map<String, MessageHolder<ClientSession>> sessions) {
        try {
            // Null or empty batches count as done, so exportData moves on to the next batch or
            // finishes.
            if (Objects.isNull(sessions) || sessions.isEmpty()) {
                return BackupErrorMessage.FINISHED;
            }

            for (final Map.Entry<String, MessageHolder<ClientSession>> entry : sessions.entrySet()) {
                // Checked before every session, so a stop request takes effect within a batch and
                // not only between batches.
                if (abortResult.get() != null) {
                    return abortResult.get();
                } else if (cancelRequested.get()) {
                    return BackupErrorMessage.ABORTED_BY_CANCEL;
                } else if (shutdownState.isShuttingDown()) {
                    return BackupErrorMessage.ABORTED_BY_SHUTDOWN;
                } else if (replicationActive.get()) {
                    return BackupErrorMessage.ABORTED_BY_REPLICATION;
                } else if (exportTargetDirectory.get().getFreeSpace() < diskSpaceThreshold) {
                    return BackupErrorMessage.ABORTED_BY_DISK_SPACE;
                }
                final ClientSession clientSession = entry.getValue().getValue();
                final String clientId = entry.getKey();

                // The NullPointerException is not caught here; it propagates to exportData's
                // catch.
                Preconditions.checkNotNull(clientSession, "client session must not be null");

                // Sessions with expiry interval 0 get no file and are not counted.
                if (clientSession.getSessionExpiryInterval() == 0) {
                    continue;
                }

                final File backupDirectory = new File(exportTargetDirectory.get(), "client-sessions");
                // Created lazily on the first session that is written; an IOException if it cannot
                // be created ends the batch as EXCEPTIONALLY.
                FileUtils.forceMkdir(backupDirectory);
                final String fileName = createUniqueFileName(backupDirectory, clientId);
                // The name from createUniqueFileName lacks the cluster-id prefix and suffix, so
                // both are added here to match the file it checked. Closing an XMLStreamWriter
                // does not close its stream, so try-with-resources closes the stream itself.
                try (final FileOutputStream outputStream = new FileOutputStream(new File(backupDirectory, nodeConfig.getClusterId() + "-" + fileName + ".xml"))) {
                    final XMLStreamWriter xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(outputStream);
                    try {
                        xmlStreamWriter.writeStartDocument();
                        xmlStreamWriter.writeCharacters("\n");

                        xmlStreamWriter.writeStartElement("client-session");
                        // writeClientSession adds XML attributes to the open client-session
                        // element. StAX accepts attributes only before any content, so it must run
                        // before the other sections.
                        writeClientSession(xmlStreamWriter, clientId, clientSession, entry.getValue().getTimestamp());
                        writeSubscriptions(xmlStreamWriter, clientId);
                        writeQueuedMessages(xmlStreamWriter, clientId);
                        writeAttributes(xmlStreamWriter, clientId);
                        xmlStreamWriter.writeEndElement();
                    } finally {
                        xmlStreamWriter.close();
                    }

                }
                exportedCount.incrementAndGet();
            }
            return BackupErrorMessage.FINISHED;
        } catch (final IOException | XMLStreamException e) {
            LOG.error("Could not write client session into xml because: {}", e.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Original Exception: ", e);
            }
            return BackupErrorMessage.EXCEPTIONALLY;
        }
    }

    /**
     * Sections are written at indent 1, entries at 2 and their fields at 3. An empty section
     * writes nothing, so the element is left out.
     */
    private void writeSubscriptions(@NotNull final XMLStreamWriter writer, @NotNull final String clientId) throws XMLStreamException {
        final ItemSetHolder<Subscription> subscriptions = subscriptionStore.getSubscriptionsForClient(clientId);
        if (subscriptions.getItems().isEmpty()) {
            return;
        }

        XmlWriters.writeIndent(writer, 1);
        writer.writeStartElement("subscriptions");
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");

        for (final Subscription subscription : subscriptions.getItems()) {
            writeSubscription(writer, subscription);
        }

        XmlWriters.writeIndent(writer, 1);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeQueuedMessages(@NotNull final XMLStreamWriter writer, @NotNull final String clientId) throws XMLStreamException {
        // Each entry carries the message together with its retain-handling flag, which is written
        // as from-retained-message.
        final List<SubscriptionEntry> all = queuedMessagePersistence.listSubscriptions(clientId, false);
        if (all.isEmpty()) {
            return;
        }
        XmlWriters.writeIndent(writer, 1);
        writer.writeStartElement("queued-messages");
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");

        for (final SubscriptionEntry store : all) {
            final Message2 queuedMessage = store.getMessage();

            if (queuedMessage instanceof PublishMessage) {
                try {
                    final PublishMessage publishMessage = (PublishMessage) queuedMessage;
                    // A publish without an inline payload has it loaded by unique id and set on
                    // the message before writing. If loading throws PayloadDecodeException, that
                    // message is skipped with a warning and the rest are still written.
                    byte[] payload = publishMessage.getPayload() != null ? publishMessage.getPayload() : payloadStore.getPayload(publishMessage.getUniqueId());
                    publishMessage.setPayload(payload);
                    writeQueuedPublish(writer, publishMessage, store.isRetainHandling());
                } catch (final PayloadDecodeException e) {
                    LOG.warn("Payload of messages for client '{}' not found.", StructuredArguments.value("clientId", clientId));
                }
            }
            // Only PublishMessage and MessageWrapper entries are written; any other message type
            // is left out of the file.
            if (queuedMessage instanceof MessageWrapper) {
                writeQueuedPubrel(writer, (MessageWrapper) queuedMessage, store.isRetainHandling());
            }
        }

        XmlWriters.writeIndent(writer, 1);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeAttributes(@NotNull final XMLStreamWriter writer, @NotNull final String clientId) throws XMLStreamException {
        // The attribute store is partitioned by shard, so the client id is mapped to one of
        // bucketCount shards before the lookup.
        final Set<VersionedAttribute> attributes = clientAttributeStore.getClientSubscriptions(new PrimaryKey(false, clientId), ShardRouter.shardFor(clientId, bucketCount));
        if (attributes.isEmpty()) {
            return;
        }

        XmlWriters.writeIndent(writer, 1);
        writer.writeStartElement("attributes");
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");

        for (final VersionedAttribute clientAttribute : attributes) {
            writeAttribute(writer, clientAttribute);
        }

        XmlWriters.writeIndent(writer, 1);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeAttribute(@NotNull final XMLStreamWriter writer, final VersionedAttribute clientAttribute) throws XMLStreamException {
        XmlWriters.writeIndent(writer, 2);
        writer.writeStartElement("attribute");
        writer.writeCharacters("\n");

        // Every entry gets its own export time, so entries in one file can differ by the
        // milliseconds spent writing.
        XmlWriters.writeNumberElement(writer, System.currentTimeMillis(), "exported-at", 3);
        // The name is always written through writeEncodedElement and the value as bytes; the
        // attribute's clock becomes the timestamp.
        XmlWriters.writeEncodedElement(writer, clientAttribute.getName(), "key", 3);
        XmlWriters.writeBytesElement(writer, clientAttribute.getValue(), "value", 3);
        XmlWriters.writeNumberElement(writer, clientAttribute.getClock(), "timestamp", 3);

        XmlWriters.writeIndent(writer, 2);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeQueuedPublish(
            @NotNull final XMLStreamWriter writer,
            @NotNull final PublishMessage queuedMessage,
            final boolean retainHandling) throws XMLStreamException {
        final byte[] payload = queuedMessage.getPayload();

        XmlWriters.writeIndent(writer, 2);
        writer.writeStartElement("queued-message");
        writer.writeCharacters("\n");

        XmlWriters.writeNumberElement(writer, System.currentTimeMillis(), "exported-at", 3);
        XmlWriters.writeStringElement(writer, QueuedMessageXML.QueuedMessageType.PUBLISH.getName(), "type", 3);
        XmlWriters.writeNumberElement(writer, queuedMessage.getPacketId(), "packet-id", 3);
        XmlWriters.writeBooleanElement(writer, retainHandling, "from-retained-message", 3);
        XmlWriters.writeNumberElement(writer, queuedMessage.getPublishId(), "publish-id", 3);
        XmlWriters.writeStringElement(writer, queuedMessage.getClusterId(), "cluster-id", 3);

        // Topics containing characters XmlWriters flags as invalid are written encoded, and
        // topic-base64 tells the reader which form follows.
        final boolean needBase64 = XmlWriters.hasInvalidChars(queuedMessage.getTopic());
        XmlWriters.writeBooleanElement(writer, needBase64, "topic-base64", 3);
        if (needBase64) {
            XmlWriters.writeEncodedElement(writer, queuedMessage.getTopic(), "topic", 3);
        } else {
            XmlWriters.writeStringElement(writer, queuedMessage.getTopic(), "topic", 3);
        }

        // Response topic and content type are always written through writeEncodedElement, without
        // a flag.
        XmlWriters.writeEncodedElement(writer, queuedMessage.getResponseTopic(), "response-topic", 3);
        XmlWriters.writeEncodedElement(writer, queuedMessage.getContentType(), "content-type", 3);
        XmlWriters.writeBytesElement(writer, payload, "message", 3);
        XmlWriters.writeBytesElement(writer, queuedMessage.getCorrelationData(), "correlation-data", 3);
        XmlWriters.writeBooleanElement(writer, queuedMessage.isRetained(), "retained", 3);
        XmlWriters.writeBooleanElement(writer, queuedMessage.isDuplicateDelivery(), "duplicate-delivery", 3);
        XmlWriters.writeNumberElement(writer, queuedMessage.getTimestamp(), "timestamp", 3);
        XmlWriters.writeNumberElement(writer, queuedMessage.getQos().getValue(), "qos", 3);
        XmlWriters.writeNumberElement(writer, queuedMessage.getMessageExpiryInterval(), "message-expiry-interval", 3);
        // A missing payload format indicator is passed as null.
        XmlWriters.writeNumberElement(writer, queuedMessage.getPayloadFormatIndicator() != null ? queuedMessage.getPayloadFormatIndicator().getValue() : null, "payload-format-indicator", 3);
        XmlWriters.writeUserProperties(writer, queuedMessage.getUserProperties(), 3);
        XmlWriters.writeSubscriptionIdentifiers(writer, queuedMessage.getSubscriptionIdentifiers(), 3);

        XmlWriters.writeIndent(writer, 2);
        writer.writeEndElement();

        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeQueuedPubrel(
            @NotNull final XMLStreamWriter writer,
            @NotNull final MessageWrapper queuedMessage,
            final boolean retainAsPublished) throws XMLStreamException {
        XmlWriters.writeIndent(writer, 2);
        writer.writeStartElement("queued-message");
        writer.writeCharacters("\n");

        XmlWriters.writeNumberElement(writer, System.currentTimeMillis(), "exported-at", 3);
        XmlWriters.writeStringElement(writer, QueuedMessageXML.QueuedMessageType.PUBREL.getName(), "type", 3);
        XmlWriters.writeNumberElement(writer, queuedMessage.getPacketId(), "packet-id", 3);
        // The value comes from the entry's isRetainHandling, as for publishes.
        XmlWriters.writeBooleanElement(writer, retainAsPublished, "from-retained-message", 3);
        XmlWriters.writeUserProperties(writer, queuedMessage.getUserProperties(), 3);
        XmlWriters.writeNumberElement(writer, queuedMessage.getTimestamp(), "timestamp", 3);
        XmlWriters.writeNumberElement(writer, queuedMessage.getMessageExpiryInterval(), "message-expiry-interval", 3);

        XmlWriters.writeIndent(writer, 2);
        writer.writeEndElement();

        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeClientSession(
            @NotNull final XMLStreamWriter writer,
            @NotNull final String clientId,
            @NotNull final ClientSession clientSession,
            final long timestamp) throws XMLStreamException {
        // A client id with characters XmlWriters flags as invalid is stored as Base64 of its UTF-8
        // bytes, and client-id-base64 records which form was used.
        final boolean needEncoding = XmlWriters.hasInvalidChars(clientId);
        writer.writeAttribute("client-id-base64", String.valueOf(needEncoding));

        if (needEncoding) {
            writer.writeAttribute("client-id", XmlWriters.BASE64.encode(clientId.getBytes(StandardCharsets.UTF_8)));
        } else {
            writer.writeAttribute("client-id", clientId);
        }
        // disconnected-since is written only for sessions that are not clean-start.
        if (!clientSession.isCleanStart()) {
            writer.writeAttribute("disconnected-since", String.valueOf(timestamp));
        }
        writer.writeAttribute("session-expiry-interval", String.valueOf(clientSession.getSessionExpiryInterval()));
        // Left out when getExpiryOverride is null, so readers must treat queue-size-maximum as
        // optional.
        if (clientSession.getExpiryOverride() != null) {
            writer.writeAttribute("queue-size-maximum", String.valueOf(clientSession.getExpiryOverride()));
        }
        writer.writeAttribute("hivemq-version", hivemqVersion);
        writer.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

    private void writeSubscription(@NotNull final XMLStreamWriter writer, @NotNull final Subscription subscription) throws XMLStreamException {
        XmlWriters.writeIndent(writer, 2);
        writer.writeStartElement("subscription");
        writer.writeCharacters("\n");

        XmlWriters.writeNumberElement(writer, System.currentTimeMillis(), "exported-at", 3);
        // The topic is encoded on the same rule as queued-message topics, and topic-base64 marks
        // which form was written.
        final boolean needEncoding = XmlWriters.hasInvalidChars(subscription.getTopic());
        XmlWriters.writeBooleanElement(writer, needEncoding, "topic-base64", 3);
        if (needEncoding) {
            XmlWriters.writeEncodedElement(writer, subscription.getTopic(), "topic", 3);
        } else {
            XmlWriters.writeStringElement(writer, subscription.getTopic(), "topic", 3);
        }
        XmlWriters.writeNumberElement(writer, subscription.getQos().getValue(), "qos", 3);
        XmlWriters.writeBooleanElement(writer, subscription.isNoLocal(), "no-local", 3);
        XmlWriters.writeBooleanElement(writer, subscription.isRetainAsPublished(), "retain-as-published", 3);
        XmlWriters.writeNumberElement(writer, subscription.getRetainHandling().getValue(), "retain-handling", 3);
        XmlWriters.writeNumberElement(writer, subscription.getSubscriptionIdentifier(), "subscription-identifier", 3);

        XmlWriters.writeIndent(writer, 2);
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("\n");
    }

}
