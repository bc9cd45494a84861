/*
 * Writes each non-empty shared subscription queue to its own XML file in a "shared-subscriptions"
 * folder, and reports the outcome by completing a SettableFuture with a BackupErrorMessage or an
 * exception. exportData walks the queue keys returned by sharedQueueService.setActive and lists
 * each queue's entries. It hands every non-empty list to exportSharedSubscription, which checks
 * the stop conditions again, writes the document and calls writeQueuedMessages and
 * writeQueuedMessage for the message elements. The flags, counters, target directory, XML factory
 * and resetState all come from AbstractDataExporter, and every exit from exportData calls
 * resetState before it completes the future.
 */
package app.backup.export;

import backup2.BackupErrorMessage;
import backup2.XmlWriters;
import clientqueue.AsyncPersistence;
import clientqueue.ClientQueueImpl;
import clientqueue.SubscriptionEntry;
import cluster4.BucketedStore;
import cluster4.ClusterManager;
import cluster5.ClusterMessenger;
import config2.ConfigReader;
import app.executors.BackupExecutorBinding;
import app.cluster4.ClusterIdGenerator;
import payload.PayloadDecodeException;
import payload.PayloadReader;
import qualifiers.ClusterQualifier;
import message.Message2;
import publish.PublishMessage;
import bucket.BucketRegistry;
import shutdown.ShutdownHookRegistry;
import storage.DataDirectory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Void as the store type because exportData ignores the bucketed store it is given and reads
 * the queues from sharedQueueService instead.
 */
@LazySingleton
public class SharedSubscriptionExporter extends AbstractDataExporter<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SharedSubscriptionExporter.class);

    /**
     * Supplies the queue keys that drive the export, and the subscription entries that are written
     * for each key.
     */
    @NotNull
    private final AsyncPersistence sharedQueueService;

    /**
     * Used only when a queued publish does not already hold its payload; the payload is then
     * looked up by the message's unique id.
     */
    @NotNull
    private final PayloadReader payloadReader;

    /**
     * Polled before each queue and again before each file is created, so a shutdown stops the
     * export between files and never in the middle of one.
     */
    @NotNull
    private final ShutdownHookRegistry shutdownChecker;

    /**
     * Most collaborators go only to the superclass; this class keeps just the queue service, the
     * payload reader and the shutdown registry.
     */
    @Inject
    public SharedSubscriptionExporter(
            final @NotNull AsyncPersistence sharedQueueService,
            final @NotNull PayloadReader payloadReader,
            @NotNull ClusterManager clusterManager,
            @NotNull ClusterMessenger clusterMessenger,
            @NotNull final DataDirectory dataDirectory,
            @ClusterQualifier @NotNull BucketRegistry bucketRegistry,
            @NotNull final ClusterIdGenerator clusterIdGenerator,
            @BackupExecutorBinding final @NotNull ListeningExecutorService executorService,
            final @NotNull ConfigReader configReader,
            final @NotNull ShutdownHookRegistry shutdownChecker) {

        super(dataDirectory, clusterIdGenerator, configReader, executorService,
                clusterManager, clusterMessenger, bucketRegistry);

        this.sharedQueueService = sharedQueueService;
        this.payloadReader = payloadReader;
        this.shutdownChecker = shutdownChecker;
    }

    /**
     * Runs all queues in one synchronous pass on the calling thread, and sets the future exactly
     * once on every path.
     */
    @Override
    protected void exportData(
            final @Nullable BucketedStore<Void> not_used,
            final @NotNull SettableFuture<BackupErrorMessage> future,
            final long startTime) {

        try {
            final Iterable<ClientQueueImpl.QueueKey> activeQueues = sharedQueueService.setActive(fileWriter, true);

            // Counts only the queues that were actually written, so file numbers stay gapless. For
            // example, queues A (2 entries), B (0) and C (1) produce files 0 and 1, and C gets
            // index 1.
            int exportIndex = 0;
            for (final Iterator<ClientQueueImpl.QueueKey> iterator = activeQueues.iterator(); iterator.hasNext(); ) {

                final ClientQueueImpl.QueueKey nextKey = iterator.next();

                // The checks run in a fixed priority, so only the first condition that matches is
                // reported: a stored abort result wins over cancel, then shutdown, replication and
                // low disk space. They run before each queue, so an abort raised during the export
                // takes effect at the next queue.
                if (abortResult.get() != null) {

                    final BackupErrorMessage state = abortResult.get();
                    LOGGER.debug("Export of shared subscription queues aborted with state: {}.", state);
                    resetState();
                    future.set(state);
                    return;

                } else if (cancelRequested.get()) {
                    LOGGER.debug("Export of shared subscription queues canceled by administrative action.");
                    resetState();
                    future.set(BackupErrorMessage.ABORTED_BY_CANCEL);
                    return;

                } else if (shutdownChecker.isShutdown()) {
                    LOGGER.debug("Export of shared subscription queues canceled by shut down.");
                    resetState();
                    future.set(BackupErrorMessage.ABORTED_BY_SHUTDOWN);
                    return;

                } else if (replicationActive.get()) {
                    LOGGER.debug("Export of shared subscription queues canceled by replication.");
                    resetState();
                    future.set(BackupErrorMessage.ABORTED_BY_REPLICATION);
                    return;

                } else if (exportTargetDirectory.get().getFreeSpace() < diskSpaceThreshold) {
                    LOGGER.debug("Export of shared subscription queues canceled because not enough disk space left.");
                    resetState();
                    future.set(BackupErrorMessage.ABORTED_BY_DISK_SPACE);
                    return;
                }

                // Passes both the queue id and the key's shared flag; the queue id becomes the
                // subscription id in the file.
                final List<SubscriptionEntry> subscriptionEntries = sharedQueueService.listSubscriptions(nextKey.getQueueId(), nextKey.isShared());
                // Skips the queue without using an export index, so no file is created for it.
                if (subscriptionEntries.isEmpty()) {
                    continue;
                }

                // The post-increment gives the first written queue index 0 and advances the index
                // only for queues that reach the writer.
                final BackupErrorMessage state = exportSharedSubscription(exportIndex++, nextKey.getQueueId(), subscriptionEntries);
                // Any state other than FINISHED, whether an abort found inside the writer or
                // EXCEPTIONALLY, ends the whole export. Files already written stay on disk.
                if (state != BackupErrorMessage.FINISHED) {
                    resetState();
                    LOGGER.debug("Export of shared subscription queues finished with state: {}.", state);
                    future.set(state);
                    return;
                }
            }

            // This point is also reached when setActive returns no keys at all; the future then
            // reports FINISHED with a count of zero.
            resetState();

            // exportedCount grows once per completed file, so the number logged here is the number
            // of queues written.
            LOGGER.debug("Export of {} shared subscription queues finished successful after {}ms.",
                    exportedCount.get(), System.currentTimeMillis() - startTime);

            future.set(BackupErrorMessage.FINISHED);
        } catch (Exception e) {
            resetState();
            future.setException(e);
        }
    }

    /**
     * Writes one queue to "<clusterId>-shared-subscriptions-<exportIndex>.xml" and returns
     * FINISHED, an abort state or EXCEPTIONALLY. It repeats every stop check except disk space,
     * because it can be called directly as well as from the loop.
     */
    @VisibleForTesting
    @NotNull
    BackupErrorMessage exportSharedSubscription(
            final int exportIndex,
            final @NotNull String sharedSubscriptionId,
            final @NotNull List<SubscriptionEntry> subscriptionEntries) {

        // An empty list creates no file and leaves exportedCount unchanged.
        if (subscriptionEntries.isEmpty()) {
            return BackupErrorMessage.FINISHED;
        }

        try {

            if (abortResult.get() != null) {
                return abortResult.get();
            } else if (cancelRequested.get()) {
                return BackupErrorMessage.ABORTED_BY_CANCEL;
            } else if (shutdownChecker.isShutdown()) {
                return BackupErrorMessage.ABORTED_BY_SHUTDOWN;
            } else if (replicationActive.get()) {
                return BackupErrorMessage.ABORTED_BY_REPLICATION;
            }

            // forceMkdir creates any missing parent folders and does nothing if the folder already
            // exists; it throws IOException if the folder cannot be created.
            final File folder = new File(exportTargetDirectory.get(), "shared-subscriptions");
            FileUtils.forceMkdir(folder);

            // With index 3 the file is "<clusterId>-shared-subscriptions-3.xml"; a file already
            // there with that name is overwritten. The try-with-resources closes the stream after
            // the inner finally has closed the XML writer.
            try (final FileOutputStream fileOutputStream = new FileOutputStream(new File(folder, nodeConfig.getClusterId() + "-shared-subscriptions-" + exportIndex + ".xml"))) {

                final XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(fileOutputStream);
                // The finally closes the XMLStreamWriter even when writing fails. Closing a StAX
                // writer does not close the underlying stream, so the outer resource block still
                // has to close the file.
                try {
                    xmlWriter.writeStartDocument();

                    xmlWriter.writeCharacters("\n");
                    xmlWriter.writeStartElement("shared-subscription");

                    // The flag attribute is written before the id so a reader knows whether to
                    // decode it. When the id has characters XmlWriters marks as invalid, its UTF-8
                    // bytes are written base64-encoded instead.
                    final boolean base64Encoded = XmlWriters.hasInvalidChars(sharedSubscriptionId);
                    xmlWriter.writeAttribute("shared-subscription-id-base64", String.valueOf(base64Encoded));
                    if (base64Encoded) {
                        final String encodedString = XmlWriters.BASE64.encode(sharedSubscriptionId.getBytes(StandardCharsets.UTF_8));
                        xmlWriter.writeAttribute("shared-subscription-id", encodedString);
                    } else {
                        xmlWriter.writeAttribute("shared-subscription-id", sharedSubscriptionId);
                    }

                    xmlWriter.writeAttribute("hivemq-version", hivemqVersion);
                    // Export time of the whole file, in epoch milliseconds; each message later
                    // records its own time as well.
                    xmlWriter.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));

                    xmlWriter.writeCharacters("\n");
                    xmlWriter.writeCharacters("\n");

                    writeQueuedMessages(xmlWriter, subscriptionEntries, sharedSubscriptionId);

                    xmlWriter.writeEndElement();
                } finally {
                    xmlWriter.close();
                }
            }

            // Counted only after the writer and the file have both been closed without error.
            exportedCount.incrementAndGet();

        } catch (final IOException | XMLStreamException e) {
            // Only the message is logged at error level; the stack trace is logged only when debug
            // logging is on.
            LOGGER.error("Could not write shared subscriptions into xml because: {}", e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Original Exception: ", e);
            }
            return BackupErrorMessage.EXCEPTIONALLY;
        }

        return BackupErrorMessage.FINISHED;
    }

    /**
     * Wraps the entries in a "queued-messages" element at indent 1. Entries that are not publishes
     * are skipped, and so is any publish whose payload fails to load, so the element can end up
     * empty.
     */
    private void writeQueuedMessages(
            final @NotNull XMLStreamWriter xmlWriter,
            final @NotNull List<SubscriptionEntry> subscriptionEntries,
            final @NotNull String sharedSubscriptionId) throws XMLStreamException {

        if (subscriptionEntries.isEmpty()) {
            return;
        }

        XmlWriters.writeIndent(xmlWriter, 1);
        xmlWriter.writeStartElement("queued-messages");
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");


        for (final SubscriptionEntry entry : subscriptionEntries) {
            final Message2 queuedMessage = entry.getMessage();
            // Only PublishMessage instances are exported; entries holding any other Message2 type
            // are dropped without a log line.
            if (!(queuedMessage instanceof PublishMessage)) {
                continue;
            }

            final PublishMessage publishQueuedMessage = (PublishMessage) queuedMessage;

            try {
                // Keeps the payload the message already holds, or else loads it by unique id. The
                // payload is stored back on the message before writing because writeQueuedMessage
                // reads it through getPayload. A PayloadDecodeException skips only this message,
                // and the log names the subscription but not the message.
                publishQueuedMessage.setPayload(publishQueuedMessage.getPayload() != null ? publishQueuedMessage.getPayload() : payloadReader.getPayload(publishQueuedMessage.getUniqueId()));
                writeQueuedMessage(xmlWriter, (PublishMessage) queuedMessage, entry.isRetainHandling());
            } catch (final PayloadDecodeException e1) {
                LOGGER.warn("Payload of messages for shared subscription '{}' not found.", sharedSubscriptionId);
            }
        }

        // Closes "queued-messages" at the same indent it was opened with, then adds blank lines to
        // separate it from the root's closing tag.
        XmlWriters.writeIndent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    /**
     * Writes one "queued-message" element at indent 2 with its child elements at indent 3, in a
     * fixed order that a reader of this format expects.
     */
    private void writeQueuedMessage(
            final @NotNull XMLStreamWriter xmlWriter,
            final @NotNull PublishMessage queuedMessage,
            final boolean retainHandling) throws XMLStreamException {

        final byte[] payload = queuedMessage.getPayload();

        XmlWriters.writeIndent(xmlWriter, 2);
        xmlWriter.writeStartElement("queued-message");
        xmlWriter.writeCharacters("\n");

        // The current time at the moment this element is written, not the message's own timestamp;
        // that is written separately further down.
        XmlWriters.writeNumberElement(xmlWriter, System.currentTimeMillis(), "exported-at", 3);
        XmlWriters.writeStringElement(xmlWriter, QueuedMessageXML.QueuedMessageType.PUBLISH.getName(), "type", 3);
        // The packet id is always written as 0, whatever the queued message carried.
        XmlWriters.writeNumberElement(xmlWriter, 0, "packet-id", 3);
        // The entry's retain-handling flag is stored under the name "from-retained-message".
        XmlWriters.writeBooleanElement(xmlWriter, retainHandling, "from-retained-message", 3);
        XmlWriters.writeNumberElement(xmlWriter, queuedMessage.getPublishId(), "publish-id", 3);
        XmlWriters.writeStringElement(xmlWriter, queuedMessage.getClusterId(), "cluster-id", 3);

        // As with the subscription id, the topic is base64-encoded only when it has invalid
        // characters, and the flag element comes first.
        final boolean base64Encoded = XmlWriters.hasInvalidChars(queuedMessage.getTopic());
        XmlWriters.writeBooleanElement(xmlWriter, base64Encoded, "topic-base64", 3);
        if (base64Encoded) {
            XmlWriters.writeEncodedElement(xmlWriter, queuedMessage.getTopic(), "topic", 3);
        } else {
            XmlWriters.writeStringElement(xmlWriter, queuedMessage.getTopic(), "topic", 3);
        }

        // The response topic and content type always go through writeEncodedElement, with no check
        // of their characters.
        XmlWriters.writeEncodedElement(xmlWriter, queuedMessage.getResponseTopic(), "response-topic", 3);
        XmlWriters.writeEncodedElement(xmlWriter, queuedMessage.getContentType(), "content-type", 3);
        XmlWriters.writeBytesElement(xmlWriter, payload, "message", 3);
        XmlWriters.writeBytesElement(xmlWriter, queuedMessage.getCorrelationData(), "correlation-data", 3);

        XmlWriters.writeBooleanElement(xmlWriter, queuedMessage.isRetain(), "retained", 3);
        XmlWriters.writeBooleanElement(xmlWriter, queuedMessage.isDuplicateDelivery(), "duplicate-delivery", 3);
        XmlWriters.writeNumberElement(xmlWriter, queuedMessage.getTimestamp(), "timestamp", 3);
        XmlWriters.writeNumberElement(xmlWriter, queuedMessage.getQos().getValue(), "qos", 3);
        XmlWriters.writeNumberElement(xmlWriter, queuedMessage.getMessageExpiryInterval(), "message-expiry-interval", 3);
        // A missing payload format indicator is passed on as null instead of a number.
        XmlWriters.writeNumberElement(xmlWriter, queuedMessage.getPayloadFormatIndicator() != null ? queuedMessage.getPayloadFormatIndicator().getValue() : null, "payload-format-indicator", 3);

        XmlWriters.writeSubscriptionIdentifiers(xmlWriter, queuedMessage.getSubscriptionIdentifiers(), 3);
        XmlWriters.writeUserProperties(xmlWriter, queuedMessage.getUserProperties(), 3);

        XmlWriters.writeIndent(xmlWriter, 2);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }
}
