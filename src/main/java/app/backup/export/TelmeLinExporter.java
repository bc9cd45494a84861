/*
 * Exports retained messages into numbered XML files in a "retained-messages" folder, in rounds
 * driven by a bucketed cursor. Each exportData round passes fileWriter and the cursor to
 * telmeLinService.restoreAsync and waits on its future through a callback run on executorService.
 * When that future succeeds, the round checks the stop conditions and writes the cursor's current
 * map with exportBatch. It either finishes, if every bucket has ended, or calls exportData again
 * with the same cursor. The open file lives in the xmlWriter and outputStream fields across
 * rounds, and writerIdle controls when a file is opened and closed. Files roll over once they pass
 * maxFileSize.
 */
package app.backup.export;

import backup2.BackupErrorMessage;
import backup2.XmlWriters;
import callback.EndStateChecker;
import cluster4.BucketedStore;
import cluster4.ClusterManager;
import cluster5.ClusterMessenger;
import config2.ConfigReader;
import app.executors.BackupExecutorBinding;
import app.cluster4.ClusterIdGenerator;
import matcher.MessageHolder;
import publish.PublishMessage;
import qualifiers.ClusterQualifier;
import bucket.BucketRegistry;
import retained2.TelmeLin;
import retained3.AsyncRetainedStore;
import message.RetainedMessage;
import app.runtime.ThrowableHelper;
import shutdown.ShutdownHookRegistry;
import storage.DataDirectory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class exports all Retained Messages to a Xml File.
 */
@LazySingleton
public class TelmeLinExporter extends AbstractDataExporter<ImmutableMap<String, MessageHolder<TelmeLin>>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelmeLinExporter.class);

    /**
     * A factory owned by this exporter, used for every file exportBatch opens, in place of the
     * inherited xmlOutputFactory.
     */
    @NotNull
    private final XMLOutputFactory xmlOutputFactory2 = XMLOutputFactory.newInstance();

    /**
     * Given the cursor each round; its future decides when the next batch can be read from the
     * cursor.
     */
    @NotNull
    private final AsyncRetainedStore telmeLinService;
    /**
     * Read once from "data-backup.xml.max-file-size" at construction and compared with the file
     * length after each written message.
     */
    private final int maxFileSize;
    @NotNull
    private final ShutdownHookRegistry shutdownChecker;

    /**
     * True means no file is open. exportBatch opens a file only on the true→false swap and
     * closeWriter closes it only on the false→true swap, so each file is opened and finished
     * exactly once, however many close calls reach it.
     */
    @NotNull
    private final AtomicBoolean writerIdle = new AtomicBoolean(true);

    /**
     * Holds the writer of the current file. It is not cleared on close, so a non-null value does
     * not mean a file is open; writerIdle decides that.
     */
    @Nullable
    private XMLStreamWriter xmlWriter;
    /**
     * The stream under xmlWriter; closeWriter closes it after the writer, even if closing the
     * writer fails.
     */
    @Nullable
    private FileOutputStream outputStream;


    /**
     * Apart from the retained store and the shutdown registry, the collaborators go to the
     * superclass; the config reader is also used here for the file size limit.
     */
    @Inject
    public TelmeLinExporter(
            final @NotNull AsyncRetainedStore telmeLinService,
            @ClusterQualifier final @NotNull BucketRegistry bucketRegistry,
            final @NotNull ClusterManager clusterManager,
            final @NotNull ClusterMessenger clusterMessenger,
            final @NotNull ClusterIdGenerator clusterIdGenerator,
            final @NotNull DataDirectory dataDirectory,
            final @BackupExecutorBinding @NotNull ListeningExecutorService executorService,
            final @NotNull ConfigReader configReader,
            final @NotNull ShutdownHookRegistry shutdownChecker) {

        super(dataDirectory, clusterIdGenerator, configReader, executorService,
                clusterManager, clusterMessenger, bucketRegistry);

        this.telmeLinService = telmeLinService;
        this.maxFileSize = configReader.getInt("data-backup.xml.max-file-size");
        this.shutdownChecker = shutdownChecker;
    }

    /**
     * Each call makes one asynchronous round. The future is set only once the last round finishes
     * or when any round fails or aborts.
     */
    @Override
    protected void exportData(
            final @Nullable BucketedStore<ImmutableMap<String, MessageHolder<TelmeLin>>> cursor,
            final @NotNull SettableFuture<BackupErrorMessage> future,
            final long startTime) {

        // A null cursor throws at once on the calling thread, before any asynchronous work, and
        // does not go to the future.
        Preconditions.checkNotNull(cursor, "The future cursor result must never be null");

        // The double cast through BucketedStore<?> only changes the generic view to the type
        // restoreAsync accepts. Generics are erased, so nothing is checked at runtime.
        final ListenableFuture<Void> allFuture = telmeLinService.restoreAsync(fileWriter,
                (BucketedStore<ImmutableMap<String, MessageHolder<RetainedMessage>>>) (BucketedStore<?>) cursor);

        // The callback runs through executorService, so every round after the first, including the
        // recursive call below, runs on that executor.
        Futures.addCallback(allFuture, new FutureCallback<>() {

            @Override
            public void onSuccess(@Nullable final Void unused) {
                onCompleted(unused);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                ThrowableHelper.rethrowIfError(throwable);
                resetState();
                closeWriterQuietly();
                future.setException(throwable);
            }

            private void onCompleted(@Nullable final Void unused) {

                // The same priority order as in exportBatch. It runs once per round before any
                // entry is written, and closes a file left open by an earlier round.
                if (abortResult.get() != null) {

                    final BackupErrorMessage state = abortResult.get();
                    LOGGER.debug("Export of retained messages aborted with state: {}.", state);
                    resetState();
                    closeWriterQuietly();
                    future.set(state);
                    return;

                } else if (cancelRequested.get()) {
                    LOGGER.debug("Export of retained messages canceled by administrative action.");
                    resetState();
                    closeWriterQuietly();
                    future.set(BackupErrorMessage.ABORTED_BY_CANCEL);
                    return;

                } else if (shutdownChecker.isShutdown()) {
                    LOGGER.debug("Export of retained messages canceled by shut down.");
                    resetState();
                    closeWriterQuietly();
                    future.set(BackupErrorMessage.ABORTED_BY_SHUTDOWN);
                    return;

                } else if (replicationActive.get()) {
                    LOGGER.debug("Export of retained messages canceled by replication.");
                    resetState();
                    closeWriterQuietly();
                    future.set(BackupErrorMessage.ABORTED_BY_REPLICATION);
                    return;
                }

                try {
                    // Once every bucket has ended, the current value is the last batch: it is
                    // written, then the file is finished and the outcome reported.
                    if (EndStateChecker.allEnded(cursor.getBuckets())) {
                        // Copied into a mutable HashMap because exportBatch removes each entry
                        // through the iterator, and the cursor holds an ImmutableMap, whose
                        // iterator does not allow removal.
                        final BackupErrorMessage state = exportBatch(Maps.newHashMap(Objects.requireNonNull(cursor.getValue())), false);
                        resetState();
                        closeWriter();

                        if (state == BackupErrorMessage.FINISHED) {
                            LOGGER.debug("Export of {} retained messages finished successful after {}ms.",
                                    exportedCount.get(), System.currentTimeMillis() - startTime);
                        } else {
                            LOGGER.debug("Export of retained messages finished with state: {}.", state);
                        }
                        future.set(state);
                    } else {
                        // The file is left open after a successful batch that is not the last, so
                        // the next round keeps appending to the same file.
                        final BackupErrorMessage state = exportBatch(Maps.newHashMap(Objects.requireNonNull(cursor.getValue())), true);

                        if (state != BackupErrorMessage.FINISHED) {
                            resetState();
                            // A failure while closing is thrown here and caught below, which turns
                            // it into an exceptional future.
                            closeWriter();
                            LOGGER.debug("Export of retained messages finished with state: {}.", state);
                            future.set(state);
                        } else {
                            // more buckets left, continue with the next batch
                            exportData(cursor, future, startTime);
                        }
                    }
                } catch (final @NotNull Exception e) {
                    // closeWriterQuietly is a no-op if closeWriter already ran, so this does not
                    // write a second closing tag.
                    resetState();
                    closeWriterQuietly();
                    future.setException(e);
                }
            }

        }, this.executorService);

    }

    /**
     * Runs only if a file is open. It adds a newline, ends the "retained-messages" root and closes
     * the writer, then closes the stream in the finally. Any call after the first is a no-op.
     */
    private void closeWriter() throws IOException, XMLStreamException {
        if (writerIdle.compareAndSet(false, true)) {
            try {
                if (xmlWriter != null) {
                    xmlWriter.writeCharacters("\n");
                    xmlWriter.writeEndElement();
                    xmlWriter.close();
                }
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
    }

    /**
     * Used on abort and failure paths, where the future is completed anyway, so a close error is
     * only logged.
     */
    private void closeWriterQuietly() {
        try {
            closeWriter();
        } catch (final Exception e) {
            LOGGER.error("Could not close retained messages backup file: {}", e.getMessage());
        }
    }

    /**
     * Writes the batch's retained messages, opening a new file when none is open, and removes each
     * entry from the map once it is handled. It can return FINISHED with the file still open; the
     * caller decides when to close it.
     */
    @VisibleForTesting
    @NotNull BackupErrorMessage exportBatch(
            final @Nullable Map<String, MessageHolder<TelmeLin>> batch,
            final boolean isMultiBatch) {

        // A null or empty batch opens no file, so if every round is empty no file is created and
        // closeWriter does nothing.
        if (batch == null || batch.isEmpty()) {
            return BackupErrorMessage.FINISHED;
        }

        final File backupFolder = new File(exportTargetDirectory.get(), "retained-messages");
        final String fileNamePrefix = nodeConfig.getClusterId() + "-retained-messages-";

        try {
            // The file index is the incremented processedCount, so a value of 4 opens
            // "<clusterId>-retained-messages-4.xml". The header is written only once per file,
            // however many batches follow.
            if (writerIdle.compareAndSet(true, false)) {
                final int fileIndex = processedCount.incrementAndGet();
                FileUtils.forceMkdir(backupFolder);

                outputStream = new FileOutputStream(new File(backupFolder, fileNamePrefix + fileIndex + ".xml"));
                xmlWriter = xmlOutputFactory2.createXMLStreamWriter(outputStream);

                xmlWriter.writeStartDocument();
                xmlWriter.writeCharacters("\n");
                xmlWriter.writeStartElement("retained-messages");
                xmlWriter.writeAttribute("hivemq-version", hivemqVersion);
                xmlWriter.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
                xmlWriter.writeCharacters("\n");
            }


            // Past the open branch, a file must be open, either from this call or from an earlier
            // batch.
            Preconditions.checkNotNull(outputStream, "The output stream must never be null here");
            Preconditions.checkNotNull(xmlWriter, "The stream writer must never be null here");

            final Iterator<Map.Entry<String, MessageHolder<TelmeLin>>> iterator = batch.entrySet().iterator();
            while (iterator.hasNext()) {

                // The checks run before each entry. Returning an abort state leaves the file open;
                // every caller path that gets a state other than FINISHED closes it.
                if (abortResult.get() != null) {
                    return abortResult.get();
                } else if (cancelRequested.get()) {
                    return BackupErrorMessage.ABORTED_BY_CANCEL;
                } else if (shutdownChecker.isShutdown()) {
                    return BackupErrorMessage.ABORTED_BY_SHUTDOWN;
                } else if (replicationActive.get()) {
                    return BackupErrorMessage.ABORTED_BY_REPLICATION;
                } else if (exportTargetDirectory.get().getFreeSpace() < diskSpaceThreshold) {
                    return BackupErrorMessage.ABORTED_BY_DISK_SPACE;
                }

                final Map.Entry<String, MessageHolder<TelmeLin>> entry = iterator.next();
                final TelmeLin telmeLin = entry.getValue().getValue();
                // Null or expired entries are removed without being written or counted, so they
                // never reach the rollover check.
                if (telmeLin == null || telmeLin.isExpired()) {
                    iterator.remove();
                    continue;
                }

                // The map key is written as the topic, and the timestamp comes from the holder,
                // not from the message.
                writeTelmeLin(Objects.requireNonNull(xmlWriter), telmeLin, entry.getKey(), entry.getValue().getTimestamp());
                exportedCount.incrementAndGet();
                // The entry is removed only after it is written, so a rollover call below receives
                // only entries that have not been written.
                iterator.remove();

                // roll over to a new file once the current one exceeds the configured size
                final File currentFile = new File(backupFolder, fileNamePrefix + processedCount.get() + ".xml");
                // The limit is checked only after a message is written, so a file ends a little
                // above it. For example, with a limit of 1000 a file at 950 bytes takes one more
                // 100-byte message and closes at about 1050.
                if (currentFile.length() > maxFileSize) {
                    // Closing sets writerIdle to true, so the recursive call opens the next file,
                    // with index processedCount + 1.
                    closeWriter();
                    if (batch.isEmpty()) {
                        return BackupErrorMessage.FINISHED;
                    }
                    // Continues with the rest of the same batch in a new file; the recursion goes
                    // one level deeper for each rollover within a batch.
                    return exportBatch(batch, isMultiBatch);
                }
            }


        } catch (final Exception e) {
            // Every failure, including one from closeWriter during a rollover, ends up here.
            LOGGER.error("Could not write retained messages into xml: {}", e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Original Exception: ", e);
            }
            // The writer and stream are closed directly, with no closing root tag, and each close
            // error is logged on its own so the stream is still closed if the writer fails to
            // close.
            if (xmlWriter != null && outputStream != null) {
                try {
                    xmlWriter.close();
                } catch (final XMLStreamException e1) {
                    LOGGER.error("Could not close xml stream writer: {}", e1.getMessage());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Original Exception: ", e1);
                    }
                }
                try {
                    outputStream.close();
                } catch (final IOException e1) {
                    LOGGER.error("Could not close file output stream: {}", e1.getMessage());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Original Exception: ", e1);
                    }
                }
            }
            // Marks the writer idle so the next batch opens a fresh file and later closeWriter
            // calls do not touch the closed writer.
            writerIdle.set(true);
            return BackupErrorMessage.EXCEPTIONALLY;
        }

        return BackupErrorMessage.FINISHED;
    }

    /**
     * Writes one "retained-message" element at indent 1 with its children at indent 2; the topic
     * and timestamp come from the map entry, not from the message.
     */
    private void writeTelmeLin(
            final @NotNull XMLStreamWriter xmlWriter,
            final @NotNull TelmeLin publishMessage,
            final @NotNull String topic,
            final long timestamp) throws XMLStreamException {

        xmlWriter.writeCharacters("\n");
        XmlWriters.writeIndent(xmlWriter, 1);
        xmlWriter.writeStartElement("retained-message");
        xmlWriter.writeCharacters("\n");

        // The time this element is written, separate from the stored timestamp written below.
        XmlWriters.writeNumberElement(xmlWriter, System.currentTimeMillis(), "exported-at", 2);

        // As for shared subscriptions, the topic is base64-encoded only when it has invalid
        // characters, and the flag element comes first.
        final boolean base64Encoded = XmlWriters.hasInvalidChars(topic);
        XmlWriters.writeBooleanElement(xmlWriter, base64Encoded, "topic-base64", 2);
        if (base64Encoded) {
            XmlWriters.writeEncodedElement(xmlWriter, topic, "topic", 2);
        } else {
            XmlWriters.writeStringElement(xmlWriter, topic, "topic", 2);
        }
        XmlWriters.writeNumberElement(xmlWriter, timestamp, "timestamp", 2);
        XmlWriters.writeBytesElement(xmlWriter, publishMessage.getPayload(), "message", 2);
        XmlWriters.writeNumberElement(xmlWriter, publishMessage.getQos().getValue(), "qos", 2);
        XmlWriters.writeNumberElement(xmlWriter, publishMessage.getMessageExpiryInterval(), "message-expiry-interval", 2);
        // Content type and response topic always go through writeEncodedElement, whatever
        // characters they contain.
        XmlWriters.writeEncodedElement(xmlWriter, publishMessage.getContentType(), "content-type", 2);
        XmlWriters.writeEncodedElement(xmlWriter, publishMessage.getResponseTopic(), "response-topic", 2);
        XmlWriters.writeBytesElement(xmlWriter, publishMessage.getCorrelationData(), "correlation-data", 2);
        // A missing payload format indicator is passed on as null, as in the shared subscription
        // export.
        XmlWriters.writeNumberElement(xmlWriter, publishMessage.getPayloadFormatIndicator() != null ? publishMessage.getPayloadFormatIndicator().getValue() : null, "payload-format-indicator", 2);

        // User properties are written last, after all single-value fields and before the element
        // closes.
        XmlWriters.writeUserProperties(xmlWriter, publishMessage.getUserProperties(), 2);

        XmlWriters.writeIndent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
    }
}
