/*
 * Imports one entry of a zipped backup as a Runnable job. run picks a parser from the entry name,
 * and each parser streams the XML, builds entity objects through their builders and hands each one
 * to the ImportExecutor, waiting for it to finish before reading on. Client-session and
 * shared-subscription files carry their identity on the root element. Nested subscription,
 * queued-message and attribute elements are read by helpers that consume events up to their own
 * end tag and then hand control back. Results reach the caller through shared state: allImported
 * is cleared when records are skipped, failed is set when an entry cannot be read, and named
 * counters tally imported records.
 */
package app.backup4;

import config2.ConfigContext;

import backup2.XmlWriters;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.backup.format.QueuedMessageXML;
import com.hivemq.backup.imports.entity.AttributeFromXML;
import com.hivemq.backup.imports.entity.ClientSessionFromXML;
import com.hivemq.backup.imports.entity.QueuedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageValidator;
import com.hivemq.backup.imports.entity.SubscriptionFromXML;
import com.hivemq.backup.imports.entity.UserPropertyFromXML;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.logstash.logback.argument.StructuredArguments.value;

/**
 * Job to import a {@link ZipEntry} from a Backup File
 */
public class ZipEntryImporter implements Runnable {

    /**
     * Built once for the class and configured in the static block below, so every reader this job
     * creates shares the same settings.
     */
    @NotNull
    private static final XMLInputFactory xmlFactory = XMLInputFactory.newInstance();

    static {
        // Coalescing makes the parser deliver adjacent character and CDATA sections as one text
        // event, so a value split across several chunks is read as a single piece of text.
        xmlFactory.setProperty("javax.xml.stream.isCoalescing", true);
        // do not resolve external entities of imported files
        xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    /**
     * Logs under the BackupRestorer class, so messages from this job appear in that logger's
     * category and follow its level settings.
     */
    private static final Logger logger = LoggerFactory.getLogger(BackupRestorer.class);

    /**
     * Passed to every entity builder and to the retained-message validator.
     */
    @NotNull private final ConfigContext context;
    /**
     * Receives each parsed record; every import call here is followed by get(), which blocks until
     * that record is done and lets a failure surface as an exception in this class.
     */
    @NotNull
    private final ImportExecutor executor;
    /**
     * The single entry this job reads; its name decides which parser runs.
     */
    @NotNull private final ZipEntry entry;
    /**
     * Source of the entry's input streams; the retained-message branch opens the entry more than
     * once.
     */
    @NotNull
    private final ZipFile zipFile;
    /**
     * Only ever set to false here, whenever a record or a whole entry is skipped; passed in so the
     * caller can see the outcome after the job has run.
     */
    @NotNull
    private final AtomicBoolean allImported;
    /**
     * The backup file itself, used only for its name in the error log of run.
     */
    @NotNull
    private final File file;
    /**
     * Start of the whole import, supplied by the caller; run logs the time elapsed since it when
     * an entry fails.
     */
    private final long startTime;
    /**
     * Set when the entry could not be read or parsed at all, unlike allImported, which reports
     * skipped records.
     */
    @NotNull
    private final AtomicBoolean failed;
    /**
     * Keyed by fixed names such as "Client Counter" and "Retained Counter"; each key used here
     * must already be present, since get on a missing key returns null and the increment would
     * throw.
     */
    @NotNull
    private final Map<String, AtomicLong> counters;

    /**
     * Only stores the arguments; nothing is read until run is called.
     */
    ZipEntryImporter(@NotNull final ConfigContext context, @NotNull final ImportExecutor executor, @NotNull final ZipEntry entry, @NotNull final ZipFile zipFile,
                     @NotNull final AtomicBoolean allImported, @NotNull File file, long startTime, @NotNull AtomicBoolean failed,
                     @NotNull Map<String, AtomicLong> counters) {
        this.context = context;
        this.executor = executor;
        this.entry = entry;
        this.zipFile = zipFile;
        this.allImported = allImported;
        this.file = file;
        this.startTime = startTime;
        this.failed = failed;
        this.counters = counters;
    }

    @Override
    public void run() {
        // Kept for the parsers' log messages, which name the entry rather than the backup file.
        final String fileName = entry.getName();
        // This stream feeds the client-session and shared-subscription parsers; the try closes it
        // when the entry is done or when one of the caught exceptions is thrown.
        try (final InputStream inputStream = zipFile.getInputStream(entry)) {
            // Per-entry timer for the trace message, separate from the import-wide startTime.
            final long start = System.currentTimeMillis();
            // Stays true for entries whose name matches none of the three patterns, so such
            // entries are passed over without touching allImported.
            boolean success = true;
            // Names are matched by substring in this order, so a name containing both
            // "retained-messages" and "client-session" goes to the retained-message parser.
            if (entry.getName().contains("retained-messages")) {
                // The version is read first in a separate pass over the entry, because it is
                // copied onto every retained message before validation.
                final String hivemqVersion = readHivemqVersion(zipFile, entry);
                if (hivemqVersion == null) {
                    logger.debug("Could not read hivemq version attribute in retained message xml file '{}'.", entry.getName());
                    // A missing version marks the import incomplete and ends the job early, with
                    // no trace timing and without setting failed.
                    allImported.set(false);
                    return;
                }
                // A fresh stream is opened from the zip here; readHivemqVersion read and closed
                // its own stream, and the stream from the try header is left unread in this
                // branch.
                success = importRetainedMessages(zipFile.getInputStream(entry), hivemqVersion, fileName);
            } else if (entry.getName().contains("client-session")) {
                success = importClientSessions(inputStream, fileName);
            } else if (entry.getName().contains("shared-subscription")) {
                success = importSharedSubscriptions(inputStream, fileName);
            }
            // Parsers report skipped records only through their return value; this is where that
            // reaches the shared flag.
            if (!success) {
                allImported.set(false);
            }
            // The guard keeps the elapsed-time call from running when trace logging is off.
            if (logger.isTraceEnabled()) {
                logger.trace("Import of file {} done after {}ms.", entry.getName(), (System.currentTimeMillis() - start));
            }
        } catch (final IOException | XMLStreamException | JAXBException e) {
            // Errors that stop the whole entry, such as an unreadable stream or a parser that
            // cannot be created, set failed instead of allImported; the elapsed time is measured
            // from the import-wide startTime and the name logged is that of the backup file.
            logger.error("Data import from file '" + file.getName() + "' failed after "
                            + (System.currentTimeMillis() - startTime) + "ms:",
                    e);
            failed.set(true);
        }
    }

    /**
     * Read the HiveMQ version from the xml.
     *
     * @param zip   the zip file containing the entry
     * @param entry the entry to read
     * @return the Version
     * @throws IOException
     * @throws XMLStreamException
     */
    @Nullable
    private String readHivemqVersion(@NotNull final ZipFile zip, @NotNull final ZipEntry entry)
            throws IOException, XMLStreamException {
        // Opens its own stream so that the later parse in run starts again from the beginning of
        // the entry.
        try (final InputStream inputStream = zip.getInputStream(entry)) {
            final XMLStreamReader reader = xmlFactory.createXMLStreamReader(inputStream);
            try {
                // An entry with no events yields null, which run treats the same as a missing
                // attribute.
                if (!reader.hasNext()) {
                    return null;
                }
                // Moves from the document start to the first event, expected to be the root
                // element whose attributes carry the version; the attribute is looked up without a
                // namespace.
                reader.next();
                return reader.getAttributeValue(null, "hivemq-version");
            } finally {
                // Closing the reader in finally releases it even when the lookup throws; the
                // stream is closed separately by the try-with-resources.
                reader.close();
            }
        }
    }


    /**
     * Import all Retained Messages from the given InputStream
     *
     * @param inputStream the input stream of the retained message file
     * @param hivemqVersion  the version of the retained messages
     * @param fileName       the file name
     */
    private boolean importRetainedMessages(@NotNull final InputStream inputStream, @NotNull final String hivemqVersion,
                                           @NotNull final String fileName) throws XMLStreamException, JAXBException {
        // Starts true and only ever goes false, so one invalid or failed message marks the file as
        // not fully imported while the rest are still attempted.
        boolean success = true;
        // Yields RetainedMessageFromXML objects bound from the stream one at a time; the close in
        // finally runs even when the loop returns early.
        final XmlStreamIterator<RetainedMessageFromXML> iterator =
                new XmlStreamIterator<>(inputStream, RetainedMessageFromXML.class, true);
        try {
            // Each pass handles exactly one message, so an exception inside the body affects only
            // that message unless it is an UnmarshalException.
            while (iterator.hasNext()) {
                try {
                    final RetainedMessageFromXML telmeLinFromXML = iterator.next();
                    // The file-level version read in run is copied onto each message before it is
                    // validated.
                    telmeLinFromXML.setHivemqVersion(hivemqVersion);
                    // Invalid messages are skipped but still clear success through the &= below.
                    final boolean valid = RetainedMessageValidator.validateTelmeLin(telmeLinFromXML, context, fileName);
                    success &= valid;
                    if (!valid) {
                        continue;
                    }

                    // The message's expiry interval in seconds is checked against its timestamp; a
                    // null expiry makes requireNonNull throw, which the catch below counts as a
                    // failed message. Example: an interval of 10 with a timestamp 15000 ms in the
                    // past gives 15000 >= 10000, so the message is dropped with a debug log and
                    // success is left unchanged.
                    if (!isSessionExpired(Objects.requireNonNull(telmeLinFromXML.getMessageExpiry()), telmeLinFromXML.getTimestamp())) {
                        // get waits for this message to be stored before the next one is read, so
                        // the counter is raised only after a successful import.
                        executor.importTelmeLin(telmeLinFromXML).get();
                        counters.get("Retained Counter").incrementAndGet();
                    } else {
                        logger.debug("Retained message from file '{}' for topic '{}' expired and will not be imported.", fileName, telmeLinFromXML.getTopic());
                    }
                } catch (final Exception e) {
                    // An UnmarshalException ends the file at once and returns false; any other
                    // exception skips the current message and the loop goes on with the next one.
                    if (e instanceof UnmarshalException) {
                        logger.debug("Could not parse retained messages from file '" + fileName + "' because of invalid characters: ", e);
                        return false;
                    }
                    logger.debug("Could not import retained message from file '" + fileName + "': ", e);
                    // A failed import does not stop the loop; the remaining messages are still
                    // tried.
                    success = false;
                }
            }
        } finally {
            iterator.close();
        }
        // True only if every message was valid and was either imported or found expired.
        return success;
    }

    /**
     * Import all Client Sessions from the given InputStream.
     *
     * @param inputStream the input stream of the client session file
     * @param fileName       the file name
     */
    @VisibleForTesting
    private boolean importClientSessions(@NotNull final InputStream inputStream,
                                        @NotNull final String fileName) throws XMLStreamException {
        // The reader is created on the stream opened in run; it is closed here, while the stream
        // itself is closed by run.
        final XMLStreamReader reader = xmlFactory.createXMLStreamReader(inputStream);
        boolean success = true;
        try {
            // An empty stream counts as nothing to import and reports success.
            if (!reader.hasNext()) {
                return true;
            }
            // Moves to the first event, expected to be the root element whose attributes describe
            // the session.
            reader.next();
            // The session itself is imported inside parseClientSession; a null result means it was
            // invalid, expired or failed to import, and then none of its nested subscriptions,
            // queued messages or attributes are read.
            final ClientSessionFromXML clientSessionFromXML = parseClientSession(reader, fileName);
            if (clientSessionFromXML == null) {
                return false;
            }

            // Each recognised nested element is handed to a helper that reads up to its own end
            // tag, so this loop resumes after that element; unknown elements and every event that
            // is not a start element are passed over.
            while (reader.hasNext()) {
                try {
                    reader.next();
                    if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                        continue;
                    }
                    switch (reader.getLocalName()) {
                        case "subscription":
                            // Results are combined with &=, so one failed child marks the file as
                            // not fully imported without stopping the others.
                            success &= importSubscription(clientSessionFromXML, reader, fileName);
                            break;
                        case "queued-message":
                            // Client queued messages use the client id as queue id and are
                            // imported with shared set to false.
                            success &= importQueuedMessage(clientSessionFromXML.getClientID(), clientSessionFromXML.getHivemqVersion(),
                                    reader, false, fileName);
                            break;
                        case "attribute":
                            success &= importAttribute(clientSessionFromXML, reader, fileName);
                            break;
                    }
                } catch (final Exception e) {
                    // An XMLStreamException ends parsing of the file and returns false; any other
                    // exception skips only the current element and the loop goes on.
                    if (e instanceof XMLStreamException) {
                        logger.debug("Could not parse client session from file '" + fileName
                                + "'because of invalid characters: ", e);
                        return false;
                    }
                    logger.debug("Could not import client session with id '{}' from file '{}': ",
                            value("clientId", clientSessionFromXML.getClientID()), fileName, e);
                    success = false;
                }
            }
        } finally {
            // Closed in finally, so early returns and thrown stream errors release the reader too.
            reader.close();
        }
        // True only when the session and every nested element were imported.
        return success;
    }

    /**
     * Parse a client session from the reader and import it
     *
     * @param reader   the reader that is currently positioned inside the client-session start tag
     * @param fileName the filename
     * @return a ClientSessionFromXML instance or null
     */
    @Nullable
    private ClientSessionFromXML parseClientSession(@NotNull final XMLStreamReader reader,
                                                    @NotNull final String fileName) {
        // Shared template for the three missing-attribute cases below; the last placeholder takes
        // the attribute name.
        final String errorMessage =
                "Could not parse client session with id '{}' in line '{}' of file '{}' because '{}' attribute was not set";
        try {

            // The client id is checked and decoded first; its helper logs its own reason before
            // returning null.
            final String clientID = parseClientId(reader, fileName);
            if (clientID == null) {
                return null;
            }

            // Read here but checked only after the other attributes, near the end of this method.
            final String hivemqVersion = reader.getAttributeValue(null, "hivemq-version");

            // disconnected-since and queue-size-maximum use the OrMax reader, while
            // session-expiry-interval and exported-at use the plain reader; the checks below treat
            // a null or Long.MAX_VALUE result differently for each attribute.
            final Long disconnectedSince = XmlValues.readLongAttributeOrMax(reader, "disconnected-since");
            final Long sessionExpiry = XmlValues.readLongAttribute(reader, "session-expiry-interval");
            final Long queueSizeMaximum = XmlValues.readLongAttributeOrMax(reader, "queue-size-maximum");
            final Long exportedAt = XmlValues.readLongAttribute(reader, "exported-at");

            final ClientSessionFromXML.Builder clientSessionWrapperBuilder = new ClientSessionFromXML.Builder(context);
            clientSessionWrapperBuilder.clientID(clientID);
            // A missing disconnected-since is filled with the current time, so the session's
            // expiry is counted from the moment of import.
            if (disconnectedSince == null) {
                clientSessionWrapperBuilder.disconnectedSince(System.currentTimeMillis());
            } else if (disconnectedSince == Long.MAX_VALUE) {

                // A Long.MAX_VALUE value makes the session be skipped with no log message, before
                // any of the checks below.
                return null;
            } else {
                clientSessionWrapperBuilder.disconnectedSince(disconnectedSince);
            }
            // A missing session-expiry-interval rejects the session, unlike a missing
            // queue-size-maximum, which just leaves queueLimit unset on the builder.
            if (sessionExpiry == null) {
                logger.debug(errorMessage, value("clientId", clientID),
                        reader.getLocation().getLineNumber(), fileName, "session-expiry-interval");
                return null;
            }
            clientSessionWrapperBuilder.sessionExpiry(sessionExpiry);
            if (queueSizeMaximum != null) {
                clientSessionWrapperBuilder.queueLimit(queueSizeMaximum);
            }
            // exported-at is required as well.
            if (exportedAt == null) {
                logger.debug(errorMessage, value("clientId", clientID),
                        reader.getLocation().getLineNumber(), fileName, "exported-at");
                return null;
            }
            clientSessionWrapperBuilder.exportedAt(exportedAt);
            // Because the checks run in this order, a session missing several attributes logs only
            // the first one hit: session-expiry-interval, then exported-at, then hivemq-version.
            if (hivemqVersion == null) {
                logger.debug(errorMessage, value("clientId", clientID),
                        reader.getLocation().getLineNumber(), fileName, "hivemq-version");
                return null;
            }

            clientSessionWrapperBuilder.hivemqVersion(hivemqVersion);
            // If build, or any step above, throws NullPointerException or
            // IllegalArgumentException, the outer catch logs a validation failure and returns
            // null.
            final ClientSessionFromXML wrapper = clientSessionWrapperBuilder.build();

            // Checked with the built values, so the current-time default for disconnected-since
            // applies. Example: an expiry of 3600 seconds and a disconnect two hours ago gives
            // 7200000 >= 3600000, so the session is expired and null is returned, which also makes
            // importClientSessions skip its children and report failure.
            if (!isSessionExpired(wrapper.getSessionExpiry(), wrapper.getDisconnectedSince())) {
                try {
                    // The counter is raised and the wrapper returned only after get completes
                    // without an exception.
                    executor.importClientSession(wrapper).get();
                    counters.get("Client Counter").incrementAndGet();
                    return wrapper;
                } catch (final Exception e) {
                    logger.debug("Could not import client session with id '{}' from file '{}': ", value("clientId", clientID), fileName, e);
                    // A failed import also returns null, so the caller cannot tell it apart from
                    // an invalid or expired session except through the log.
                    return null;
                }
            } else {
                logger.debug("Client session with id '{}' from file '{}' expired and will not be imported.", value("clientId", clientID), fileName);
            }
        } catch (final NullPointerException | IllegalArgumentException e) {
            // Only the exception message is logged, without the stack trace.
            logger.debug("Validation of client session from file '{}' failed by: {}", fileName, e.getMessage());
            return null;
        }
        // Reached only for an expired session.
        return null;
    }

    /**
     * Import all Shared Subscriptions from the given InputStream.
     *
     * @param inputStream the input stream of the shared subscription file
     * @param fileName    the file name
     */
    private boolean importSharedSubscriptions(@NotNull final InputStream inputStream, @NotNull final String fileName)
            throws XMLStreamException {
        // Same layout as the client-session parser: root attributes identify the queue, then
        // queued-message children follow.
        final XMLStreamReader reader = xmlFactory.createXMLStreamReader(inputStream);
        boolean success = true;
        try {
            // An empty stream counts as nothing to import and reports success.
            if (!reader.hasNext()) {
                return true;
            }
            reader.next();

            // Both the id and the version are required; either one missing makes the whole file
            // fail before any message is read.
            final String sharedSubscriptionId = parseSharedSubscriptionId(reader, fileName);
            if (sharedSubscriptionId == null) {
                return false;
            }
            final String hivemqVersion = reader.getAttributeValue(null, "hivemq-version");
            if (hivemqVersion == null) {
                logger.debug(
                        "Could not parse shared subscription in line '{}' of file '{}' because 'hivemq-version' attribute was not set",
                        reader.getLocation().getLineNumber(),
                        fileName);
                return false;
            }

            // Unlike client-session files, nothing is imported for the root element itself; only
            // its queued messages are.
            while (reader.hasNext()) {
                try {
                    reader.next();
                    if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                        continue;
                    }
                    // Only queued-message elements are handled; they are imported with the
                    // shared-subscription id as queue id and shared set to true.
                    if ("queued-message".equals(reader.getLocalName())) {
                        success &=
                                importQueuedMessage(sharedSubscriptionId, hivemqVersion, reader, true, fileName);
                    }
                } catch (final Exception e) {
                    // As in importClientSessions, a stream error abandons the file and other
                    // exceptions skip one message.
                    if (e instanceof XMLStreamException) {
                        logger.debug("Could not parse shared subscription from file '" + fileName
                                + "' because of invalid characters: ", e);
                        return false;
                    }
                    logger.debug("Could not import queued message for shared subscription with id '"
                            + sharedSubscriptionId + "' from file '" + fileName + "': ", e);
                    success = false;
                }
            }

        } finally {
            reader.close();
        }
        // True only if every queued message in the file was imported.
        return success;
    }

    /**
     * @param reader   the current reader
     * @param fileName for reporting
     * @return the client ID or null if no client ID could be read
     */
    @Nullable
    private String parseClientId(@NotNull final XMLStreamReader reader, @NotNull final String fileName) {

        // The flag is read before the id, because it decides whether client-id is decoded.
        final String clientIdBase64 = reader.getAttributeValue(null, "client-id-base64");

        if (clientIdBase64 == null) {
            logger.debug(
                    "Could not parse client session in line '{}' of file '{}' because 'client-id-base64' attribute was not set",
                    reader.getLocation().getLineNumber(),
                    fileName);
            return null;
        }

        // The check is case-insensitive, so "TRUE" or "False" pass; any other text such as "yes"
        // is rejected here instead of being read as false by parseBoolean.
        if (!clientIdBase64.equalsIgnoreCase("true") && !clientIdBase64.equalsIgnoreCase("false")) {
            logger.debug(
                    "Could not parse client session in line '{}' of file '{}' because 'client-id-base64' attribute neither set to 'true' nor 'false'",
                    reader.getLocation().getLineNumber(),
                    fileName);
            return null;
        }

        // Safe to parse now because the value is known to be true or false in some letter case.
        final boolean isClientIdBase64Encoded = Boolean.parseBoolean(clientIdBase64);

        // client-id is read as it stands and decoded only when the flag is true.
        final String rawClientId = reader.getAttributeValue(null, "client-id");
        if (rawClientId == null) {
            logger.debug("Could not parse client session in line '{}' of file '{}' because 'client-id' attribute was not set",
                    reader.getLocation().getLineNumber(),
                    fileName);
            return null;
        }
        final String clientID;
        if (isClientIdBase64Encoded) {
            // The decoded bytes are turned into text as UTF-8.
            clientID = new String(XmlWriters.BASE64.decode(rawClientId), StandardCharsets.UTF_8);
        } else {
            clientID = rawClientId;
        }

        // An id that ends up empty after the optional decoding is rejected.
        if (clientID.isEmpty()) {
            logger.debug(
                    "Could not parse client session in line '{}' of file '{}' because 'client-id' attribute is empty",
                    reader.getLocation().getLineNumber(),
                    fileName);
            return null;
        }
        // Each null return above has logged its reason, so callers only need to stop.
        return clientID;
    }

    /**
     * @param reader   the reader
     * @param fileName the file name of the imported file
     * @return the id of the shared subscription or null if none could be parsed
     */
    @Nullable
    private String parseSharedSubscriptionId(@NotNull final XMLStreamReader reader, @NotNull final String fileName) {

        // Mirrors parseClientId with the shared-subscription attribute names.
        final String sharedSubscriptionIdBase64 = reader.getAttributeValue(null, "shared-subscription-id-base64");

        if (sharedSubscriptionIdBase64 == null) {
            logger.debug(
                    "Could not parse shared subscription in line '{}' of file '{}' because 'shared-subscription-id-base64' attribute was not set",
                    reader.getLocation().getLineNumber(),
                    fileName);
            return null;
        }

        // Same case-insensitive true/false rule as for client-id-base64.
        if (!sharedSubscriptionIdBase64.equalsIgnoreCase("true") && !sharedSubscriptionIdBase64.equalsIgnoreCase("false")) {
            logger.debug(
                    "Could not parse shared subscription in line '{}' of file '{}' because 'shared-subscription-id-base64' attribute neither set to 'true' nor 'false'",
                    reader.getLocation().getLineNumber(),
                    fileName);
            return null;
        }

        final boolean isSharedSubscriptionIdBase64Encoded = Boolean.parseBoolean(sharedSubscriptionIdBase64);

        final String rawSharedSubscriptionId = reader.getAttributeValue(null, "shared-subscription-id");
        if (rawSharedSubscriptionId == null) {
            logger.debug("Could not parse shared subscription in line '{}' of file '{}' because 'shared-subscription-id' attribute was not set",
                    reader.getLocation().getLineNumber(),
                    fileName);
            return null;
        }
        final String sharedSubscriptionId;
        // Decoding follows parseClientId: base64 through XmlWriters.BASE64, then UTF-8 text.
        if (isSharedSubscriptionIdBase64Encoded) {
            sharedSubscriptionId = new String(XmlWriters.BASE64.decode(rawSharedSubscriptionId), StandardCharsets.UTF_8);
        } else {
            sharedSubscriptionId = rawSharedSubscriptionId;
        }

        // Unlike parseClientId, there is no empty-id check, so whatever string results is
        // returned.
        return sharedSubscriptionId;
    }

    /**
     * Checks if a session is expired.
     *
     * @param sessionExpiry      the expiry time of the session in seconds
     * @param disconnectedSince the disconnect timestamp
     * @return true if expired
     */
    private boolean isSessionExpired(final long sessionExpiry, final long disconnectedSince) {
        // The interval is in seconds and the timestamps in milliseconds, hence the factor of 1000.
        final long sessionExpiryMillisecond = sessionExpiry * 1000;
        // A negative product means never expired; this covers a negative interval and a product
        // that wraps past Long.MAX_VALUE into the negatives.
        if (sessionExpiryMillisecond < 0) {
            return false;
        }
        // Expired once at least the interval has passed since the start time. Example: interval 60
        // and a start 30000 ms ago gives 30000 >= 60000, false, so not expired; at 60000 ms it is
        // expired. A zero interval is expired as soon as the start time is not in the future.
        return System.currentTimeMillis() - disconnectedSince >= sessionExpiryMillisecond;
    }

    /**
     * Import a single subscription
     *
     * @param clientSessionWrapper the client session
     * @param reader               the reader that is currently at the start element of /client-session/subscriptions/subscription
     * @return if the subscription was read successfully
     * @throws XMLStreamException if the stream is not valid
     */
    private boolean importSubscription(@NotNull final ClientSessionFromXML clientSessionWrapper,
                                       @NotNull final XMLStreamReader reader, @NotNull final String fileName) throws XMLStreamException {

        // Client id and version come from the enclosing session, so nested elements only supply
        // the subscription's own fields.
        final SubscriptionFromXML.Builder subscriptionBuilder = new SubscriptionFromXML.Builder(context);
        subscriptionBuilder.clientId(clientSessionWrapper.getClientID());
        subscriptionBuilder.hivemqVersion(clientSessionWrapper.getHivemqVersion());

        final String errorMessage =
                "Could not parse subscription tag '{}' in line '{}' of file '{}'. Subscription for client '{}' will be skipped";

        // Cleared when any field cannot be read; parsing still runs on to the end tag so that the
        // outer loop resumes after this subscription.
        boolean success = true;
        try {
            while (reader.hasNext()) {
                reader.next();
                // The matching end tag ends this helper; the subscription is built and imported
                // only when every field read succeeded.
                if (reader.getEventType() == XMLStreamConstants.END_ELEMENT &&
                        reader.getLocalName().equals("subscription")) {
                    if (success) {
                        final SubscriptionFromXML subscriptionFromXML = subscriptionBuilder.build();
                        try {
                            executor.importSubscription(subscriptionFromXML).get();
                            // Counted only after get returns without an exception.
                            counters.get("Subscription Counter").incrementAndGet();
                        } catch (final Exception e) {
                            logger.debug("Could not import a subscription for client {}: ", value("clientId", clientSessionWrapper.getClientID()), e);
                            return false;
                        }
                    }
                    // Returning here leaves the reader on the end tag; if the stream ends first,
                    // the loop exits and success is returned with nothing imported.
                    return success;
                }
                // Text, whitespace and the end tags of inner fields are passed over; only start
                // elements carry fields.
                if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }

                // Each case reads the element's content as the needed type; a null read logs the
                // tag and line and clears success, and break leaves only the switch, not the loop.
                // Unknown tags are ignored.
                switch (reader.getLocalName()) {
                    case "topic-base64":
                        final Boolean base64Topic = XmlValues.readBoolean(reader);
                        if (base64Topic == null) {
                            logger.debug(errorMessage, "topic-base64", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        subscriptionBuilder.base64Topic(base64Topic);
                        break;
                    case "topic":
                        final String topic = XmlValues.readText(reader);
                        if (topic == null) {
                            logger.debug(errorMessage, "topic", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        subscriptionBuilder.topicFilter(topic);
                        break;
                    case "qos":
                        final Integer qos = XmlValues.readInteger(reader);
                        if (qos == null) {
                            logger.debug(errorMessage, "qos", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        subscriptionBuilder.qos(qos);
                        break;
                    case "no-local":
                        final Boolean noLocal = XmlValues.readBoolean(reader);
                        if (noLocal == null) {
                            logger.debug(errorMessage, "no-local", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        subscriptionBuilder.noLocal(noLocal);
                        break;
                    case "retain-as-published":
                        final Boolean retainAsPublished = XmlValues.readBoolean(reader);
                        if (retainAsPublished == null) {
                            logger.debug(errorMessage, "retain-as-published", reader.getLocation().getLineNumber(),
                                    fileName, value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        subscriptionBuilder.retainAsPublished(retainAsPublished);
                        break;
                    case "retain-handling":
                        final Integer retainHandling = XmlValues.readInteger(reader);
                        if (retainHandling == null) {
                            logger.debug(errorMessage, "retain-handling", reader.getLocation().getLineNumber(),
                                    fileName, value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        subscriptionBuilder.retainHandling(retainHandling);
                        break;
                    case "subscription-identifier":
                        final Integer subscriptionIdentifier = XmlValues.readInteger(reader);
                        if (subscriptionIdentifier == null) {
                            logger.debug(errorMessage, "subscription-identifier", reader.getLocation().getLineNumber(),
                                    fileName, value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        subscriptionBuilder.subscriptionIdentifier(subscriptionIdentifier);
                        break;
                    case "exported-at":
                        final Long exportedAt = XmlValues.readLong(reader);
                        if (exportedAt == null) {
                            logger.debug(errorMessage, "exported-at", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        subscriptionBuilder.exportedAt(exportedAt);
                        break;
                }
            }
        } catch (final NullPointerException | IllegalArgumentException | IllegalStateException e) {
            // These runtime exceptions, whether thrown while reading a field or while building,
            // drop only this subscription; XMLStreamException is left to the caller, which
            // abandons the file.
            logger.debug("Could not parse subscription for client with id '{}' in file '{}' because : {}",
                    clientSessionWrapper.getClientID(), fileName, e.getMessage());
            return false;
        }
        return success;
    }

    /**
     * Import a single MQTT Message that is queued for a client or a shared subscription
     *
     * @param id       id of the queue
     * @param reader   the reader that is currently at the start element of /client-session/queued-messages/queued-message
     * @param shared   true if this queued message is for a shared subscription
     * @param fileName the filename for logging
     * @return if the import was successful
     * @throws XMLStreamException if the stream is not valid
     */
    private boolean importQueuedMessage(@NotNull final String id, @NotNull final String hivemqVersion,
                                        @NotNull final XMLStreamReader reader, final boolean shared,
                                        @NotNull final String fileName) throws XMLStreamException {

        // Queue id, version and shared flag come from the caller, so the same helper serves client
        // queues and shared-subscription queues.
        final QueuedMessageFromXML.Builder queuedMessageBuilder = new QueuedMessageFromXML.Builder(context);
        queuedMessageBuilder.queueId(id);
        queuedMessageBuilder.hivemqVersion(hivemqVersion);
        queuedMessageBuilder.shared(shared);

        final String errorMessage =
                "Could not parse queued message tag '{}' in line '{}' of file '{}'. Queued message for {} '{}' will be skipped";
        // Used only in log messages to tell the two queue kinds apart.
        final String queueType = shared ? "shared subscription" : "client";

        boolean success = true;
        try {
            while (reader.hasNext()) {
                reader.next();
                // Same end-tag rule as importSubscription: the message is built only when every
                // field was read, and the reader is left on the end tag.
                if (reader.getEventType() == XMLStreamConstants.END_ELEMENT &&
                        reader.getLocalName().equals("queued-message")) {
                    if (success) {
                        final QueuedMessageFromXML queuedMessageFromXML = queuedMessageBuilder.build();
                        // Only PUBLISH entries are checked for expiry, using their message expiry
                        // interval against their timestamp; an expired one is not imported and the
                        // helper returns false, so the file is reported as not fully imported.
                        if (queuedMessageFromXML.getType() == QueuedMessageXML.QueuedMessageType.PUBLISH &&
                                isSessionExpired(queuedMessageFromXML.getMessageExpiryInterval(), queuedMessageFromXML.getTimestamp())) {
                            logger.debug("Queued message for {} with id '{}' expired and will not be imported.", queueType, id);
                            return false;
                        }
                        try {
                            // get waits for the message to be stored before parsing goes on.
                            executor.importQueuedMessage(queuedMessageFromXML).get();
                            // Separate counters track shared-subscription queues and client
                            // queues.
                            if (shared) {
                                counters.get("Shared Queue Counter").incrementAndGet();
                            } else {
                                counters.get("Client Queue Counter").incrementAndGet();
                            }
                        } catch (final Exception e) {
                            logger.debug("Could not import a queued message for " + queueType + " '" + id + "': ", e);
                            return false;
                        }
                    }
                    return success;
                }
                if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }

                // Every field follows the pattern of importSubscription: a null read logs the tag,
                // line, queue kind and id, clears success and leaves only the switch.
                switch (reader.getLocalName()) {
                    case "topic-base64":
                        final Boolean base64Topic = XmlValues.readBoolean(reader);
                        if (base64Topic == null) {
                            logger.debug(errorMessage, "topic-base64", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.base64Topic(base64Topic);
                        break;
                    case "topic":
                        final String topic = XmlValues.readText(reader);
                        if (topic == null) {
                            logger.debug(errorMessage, "topic", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.topic(topic);
                        break;
                    case "qos":
                        final Integer qos = XmlValues.readInteger(reader);
                        if (qos == null) {
                            logger.debug(errorMessage, "qos", reader.getLocation().getLineNumber(), fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.qos(qos);
                        break;
                    case "type":
                        final String type = XmlValues.readText(reader);
                        if (type == null) {
                            logger.debug(errorMessage, "type", reader.getLocation().getLineNumber(), fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.type(type);
                        break;
                    case "packet-id":
                        final Integer packetId = XmlValues.readInteger(reader);
                        if (packetId == null) {
                            logger.debug(errorMessage, "packet-id", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.packetId(packetId);
                        break;
                    case "publish-id":
                        final Integer publishId = XmlValues.readInteger(reader);
                        if (publishId == null) {
                            logger.debug(errorMessage, "publish-id", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.publishId(publishId);
                        break;
                    case "cluster-id":
                        final String clusterId = XmlValues.readText(reader);
                        if (clusterId == null) {
                            logger.debug(errorMessage, "cluster-id", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.clusterId(clusterId);
                        break;
                    case "response-topic":
                        final String responseTopic = XmlValues.readText(reader);
                        if (responseTopic == null) {
                            logger.debug(errorMessage, "response-topic", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.responseTopic(responseTopic);
                        break;
                    case "content-type":
                        final String contentType = XmlValues.readText(reader);
                        if (contentType == null) {
                            logger.debug(errorMessage, "content-type", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.contentType(contentType);
                        break;
                    case "message":
                        // The payload is read with readBase64OrEmpty, while correlation-data below
                        // uses readBase64; a null from either skips the message.
                        final byte[] message = XmlValues.readBase64OrEmpty(reader);
                        if (message == null) {
                            logger.debug(errorMessage, "message", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.payload(message);
                        break;
                    case "correlation-data":
                        final byte[] correlationData = XmlValues.readBase64(reader);
                        if (correlationData == null) {
                            logger.debug(errorMessage, "correlation-data", reader.getLocation().getLineNumber(),
                                    fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.correlationData(correlationData);
                        break;
                    case "retained":
                        final Boolean retained = XmlValues.readBoolean(reader);
                        if (retained == null) {
                            logger.debug(errorMessage, "retained", reader.getLocation().getLineNumber(), fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.retained(retained);
                        break;
                    case "from-retained-message":
                        final Boolean fromTelmeLin = XmlValues.readBoolean(reader);
                        if (fromTelmeLin == null) {
                            logger.debug(errorMessage, "from-retained-message", reader.getLocation().getLineNumber(),
                                    fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.fromTelmeLin(fromTelmeLin);
                        break;
                    case "duplicate-delivery":
                        final Boolean duplicateDelivery = XmlValues.readBoolean(reader);
                        if (duplicateDelivery == null) {
                            logger.debug(errorMessage, "duplicate-delivery", reader.getLocation().getLineNumber(),
                                    fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.duplicateDelivery(duplicateDelivery);
                        break;
                    case "timestamp":
                        final Long timestamp = XmlValues.readLong(reader);
                        if (timestamp == null) {
                            logger.debug(errorMessage, "timestamp", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.timestamp(timestamp);
                        break;
                    case "message-expiry-interval":
                        final Long messageExpiryInterval = XmlValues.readLong(reader);
                        if (messageExpiryInterval == null) {
                            logger.debug(errorMessage, "message-expiry-interval", reader.getLocation().getLineNumber(),
                                    fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.messageExpiryInterval(messageExpiryInterval);
                        break;
                    case "payload-format-indicator":
                        final Integer payloadFormatIndicator = XmlValues.readInteger(reader);
                        if (payloadFormatIndicator == null) {
                            logger.debug(errorMessage, "payload-format-indicator",
                                    reader.getLocation().getLineNumber(), fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.payloadFormatIndicator(payloadFormatIndicator);
                        break;
                    case "user-property":
                        // User properties have their own name and value children, so a helper
                        // reads up to the user-property end tag; it logs its own reason, so only
                        // success is cleared here.
                        final UserPropertyFromXML userProperty =
                                parseUserProperty(reader, errorMessage, queueType, id, fileName);
                        if (userProperty == null) {
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.userProperty(userProperty);
                        break;
                    case "subscription-identifier":
                        final Integer subscriptionIdentifier = XmlValues.readInteger(reader);
                        if (subscriptionIdentifier == null) {
                            logger.debug(errorMessage, "subscription-identifier", reader.getLocation().getLineNumber(),
                                    fileName, queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.subscriptionIdentifier(subscriptionIdentifier);
                        break;
                    case "exported-at":
                        final Long exportedAt = XmlValues.readLong(reader);
                        if (exportedAt == null) {
                            logger.debug(errorMessage, "exported-at", reader.getLocation().getLineNumber(), fileName,
                                    queueType, id);
                            success = false;
                            break;
                        }
                        queuedMessageBuilder.exportedAt(exportedAt);
                        break;
                }
            }
        } catch (final NullPointerException | IllegalArgumentException | IllegalStateException e) {
            // Runtime errors drop only this message; the reader is then left wherever the error
            // occurred, and the caller's loop carries on from that point.
            logger.debug("Could not parse queued message for {} with id '{}' in file '{}'  because: {}", queueType, id,
                    fileName, e.getMessage());
            return false;
        }
        return success;
    }

    /**
     * Parses one attribute element of a client session, with key, base64 value, timestamp and
     * exported-at children, and imports it; like the other helpers it reads until its end tag and
     * builds only when every field was read.
     */
    private boolean importAttribute(final ClientSessionFromXML clientSessionWrapper,
                                    @NotNull final XMLStreamReader reader, @NotNull final String fileName)
            throws XMLStreamException {

        // Client id and version are copied from the enclosing session.
        final AttributeFromXML.Builder attributeBuilder = new AttributeFromXML.Builder(context);
        attributeBuilder.clientId(clientSessionWrapper.getClientID());
        attributeBuilder.hivemqVersion(clientSessionWrapper.getHivemqVersion());

        final String errorMessage =
                "Could not parse attribute tag '{}' in line '{}' of file '{}'. Attribute for client with id '{}' will be skipped";

        boolean success = true;
        try {
            while (reader.hasNext()) {
                reader.next();
                // End of this attribute: import it when all fields were read, otherwise just
                // report failure.
                if (reader.getEventType() == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("attribute")) {
                    if (success) {
                        final AttributeFromXML attributeFromXML = attributeBuilder.build();
                        try {
                            executor.importAttribute(attributeFromXML).get();
                            // Counted only after get returns without an exception.
                            counters.get("Attribute Counter").incrementAndGet();
                        } catch (final Exception e) {
                            logger.debug("Could not import a session attribute from file '{}' for client with id '{}': ", fileName,
                                    value("clientId", clientSessionWrapper.getClientID()), e);
                            return false;
                        }
                    }
                    return success;
                }
                if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                switch (reader.getLocalName()) {
                    case "key":
                        final String key = XmlValues.readText(reader);
                        if (key == null) {
                            logger.debug(errorMessage, "key", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        attributeBuilder.key(key);
                        break;
                    case "value":
                        // The value is binary and read as base64.
                        final byte[] value = XmlValues.readBase64(reader);
                        if (value == null) {
                            logger.debug(errorMessage, "value", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        attributeBuilder.value(value);
                        break;
                    case "timestamp":
                        final Long timestamp = XmlValues.readLong(reader);
                        if (timestamp == null) {
                            logger.debug(errorMessage, "timestamp", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        attributeBuilder.timestamp(timestamp);
                        break;
                    case "exported-at":
                        final Long exportedAt = XmlValues.readLong(reader);
                        if (exportedAt == null) {
                            logger.debug(errorMessage, "exported-at", reader.getLocation().getLineNumber(), fileName,
                                    value("clientId", clientSessionWrapper.getClientID()));
                            success = false;
                            break;
                        }
                        attributeBuilder.exportedAt(exportedAt);
                        break;
                }
            }
        } catch (final NullPointerException | IllegalArgumentException | IllegalStateException e) {
            // Only these runtime exceptions are caught; a stream error propagates to
            // importClientSessions, which abandons the file.
            logger.debug("Could not parse session attribute for client with id '{}' in file '{}' because: {}", clientSessionWrapper.getClientID(),
                    fileName, e.getMessage());
            return false;
        }
        return success;
    }

    /**
     * Parses a User Property.
     * @param reader     the XMLStreamReader
     * @param errorMessage error message for recoverable parsing errors
     * @param queueType    the type of the queue this User Property originated
     * @param id           shared subscription or client ID for logging
     * @param fileName     for logging
     * @return the parsed UserProperty or null if not parsable
     * @throws XMLStreamException if control over the stream was lost
     */
    @Nullable
    private UserPropertyFromXML parseUserProperty(@NotNull final XMLStreamReader reader,
                                                  @NotNull final String errorMessage,
                                                  @NotNull final String queueType,
                                                  @NotNull final String id,
                                                  @NotNull final String fileName) throws XMLStreamException {

        // Both start as null so the check after the loop can tell a missing child from one that
        // was present.
        String name = null;
        String value = null;

        while (reader.hasNext()) {
            reader.next();
            // Stops at the user-property end tag; any other child elements are ignored.
            if (reader.getEventType() == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("user-property")) {
                break;
            }
            if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            switch (reader.getLocalName()) {
                case "name":
                    // readTextOrDefault gets an empty string as default; a null result still
                    // counts as unreadable and ends the property at once.
                    name = XmlValues.readTextOrDefault(reader, "");
                    if (name == null) {
                        logger.debug(errorMessage, "name", reader.getLocation().getLineNumber(), fileName, queueType, id);
                        // Returning here leaves the reader inside the user-property element; the
                        // queued-message loop then continues from that point.
                        return null;
                    }
                    break;
                case "value":
                    value = XmlValues.readTextOrDefault(reader, "");
                    if (value == null) {
                        logger.debug(errorMessage, "value", reader.getLocation().getLineNumber(), fileName, queueType, id);
                        return null;
                    }
                    break;
            }
        }

        // Example: a user-property with a name child but no value child leaves value null, so it
        // is logged, null is returned and importQueuedMessage skips the whole message.
        if (name == null || value == null) {
            logger.debug("Could not parse queued message tag '{}' because name or value is missing. Queued message for {} '{}' will be skipped",
                    "user-property", queueType, id);
            return null;
        }

        return new UserPropertyFromXML(name, value);
    }
}
