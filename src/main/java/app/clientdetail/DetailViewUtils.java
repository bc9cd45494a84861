/*
 * Builds Vaadin components for the client, retained-message and shared-subscription detail views.
 * These are help buttons filled with HTML descriptions, value labels that can open a popup, and
 * popup windows that show text, raw bytes, an X.509 certificate or proxy-protocol TLVs. An
 * instance holds the UI it serves, set through setUi, and the help buttons, popup windows and link
 * clicks all read that field, so setUi must run before any of them is built. Each create*Popup
 * method makes a styled window with createPopupWindow, fills it with a matching private
 * build*Layout method, and sets the result as the window content. The file also converts between
 * display QoS levels and the Qos type, and splits subscriptions into shared and single groups.
 */
package app.clientdetail;

import app.core.UiUtils;

import com.google.common.base.Charsets;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.clientsession.SharedSubscriptionManager;

import qos.Qos;

import app.client.Subscription;

import app.proxy.ByteBlock;

import app.runtime.ByteCodec;

import app.widget.HelpButton;

import app.ui.resources.ImageResources;

import layouts.StyledHorizontalLayout;

import layouts.StyledVerticalLayout;

import audit.AuditLog;

import ui.buttons.CloseWindowButton;

import ui.buttons.CopyToClipboardLink;

import ui.buttons.DownloadRawButton;

import ui.popup.PopupWindow;

import io.netty.handler.codec.haproxy.HAProxyTLV;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

/**
 * One instance keeps per-UI state: the UI, a number format for that UI's locale, and the
 * certificate extension name table. Builders called before setUi pass a null UI to HelpButton and
 * PopupWindow, and a link clicked before setUi would add its window to a null UI.
 */
public class DetailViewUtils {

    private final static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Starts with the JVM default locale and is replaced in setUi by the browser's locale.
     * buildEventHistoryHelp formats its row limit with it, and getNumberFormat hands it out to
     * callers.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    private UI ui;
    /**
     * Maps dotted OID strings to display names for certificate extensions. It stays null until the
     * first certificate popup calls initExtensionNames, and every later certificate popup replaces
     * it with a new map.
     */
    private Map<String, String> extensionNames;

    /**
     * Display form of the three QoS levels. toString gives the label used in labels and help text,
     * and getLevel gives the number used to match the Qos type in both directions.
     */
    public enum QosLevel {

        QOS_0("0 - At Most Once", 0),
        QOS_1("1 - At Least Once", 1),
        QOS_2("2 - Exactly Once", 2);

        private final String label;
        private final int level;

        QosLevel(final String label, final int level) {
            this.label = label;
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Searches values() linearly and throws IllegalArgumentException for any level other than
         * 0, 1 or 2. For example, fromLevel(1) returns QOS_1 and fromLevel(3) throws.
         */
        @NotNull
        public static QosLevel fromLevel(final int level) {
            for (final QosLevel qos : values()) {
                if (qos.getLevel() == level) {
                    return qos;
                }
            }
            throw new IllegalArgumentException("No QoS found for level: " + level);
        }

        /**
         * Matches on the numeric level against every Qos constant and returns null when none has
         * the same number. The argument must be non-null because getLevel is called on it.
         */
        @Nullable
        public static Qos toMqttQos(QosLevel qosLevel) {
            for (final Qos qos : Qos.values()) {
                if (qos.getQosNumber() == qosLevel.getLevel()) {
                    return qos;
                }
            }
            return null;
        }

        /**
         * The inverse of toMqttQos. A Qos whose number is 2 yields QOS_2, which displays as "2 -
         * Exactly Once". A null argument throws NullPointerException at getQosNumber, which is why
         * createQosLabel checks for null first.
         */
        @Nullable
        public static QosLevel fromMqttQos(Qos qos){
            for (final QosLevel qosLevel : values()) {
                if (qosLevel.getLevel() == qos.getQosNumber()) {
                    return qosLevel;
                }
            }
            return null;
        }
    }

    /**
     * Help for the restrictions section of a shared subscription: the queue size limit and the two
     * drop strategies. Each help builder creates a fresh HelpButton, so the result can be placed
     * in a layout only once.
     */
    @NotNull
    public HelpButton buildRestrictionsHelp() {
        final HelpButton helpButton = new HelpButton("Restrictions", ui);

        // The fragments are HTML: a font-tagged heading, then a line break and the description.
        // Each help builder below follows this heading-plus-description shape, so new entries
        // should keep it.
        final String descrQueueSize = "<font>Maximum Message Queue Size</font>" +
                "<br/>The maximum number of messages the shared subscription can store in its message queue.";

        final String descrDropStrategy = "<font>Drop Strategy for Queued Messages</font>" +
                "<br/>Defines how the broker manages messages when the message queue limit is reached." +
                " <br/><ul><li><b>Discard</b>: The broker drops new messages that arrive after the queue is full.</li>" +
                "<li><b>Discard oldest</b>: When the queue is full, the broker adds new messages to the queue " +
                "and drops the oldest messages.</li></ul>";

        // Fragments go to addLines in the order the section should present them.
        helpButton.addLines(descrQueueSize, descrDropStrategy);

        return helpButton;
    }

    /**
     * Help for the general section of a retained message: topic, QoS and payload size. The QoS
     * labels in the text match QosLevel's toString values.
     */
    @NotNull
    public HelpButton buildGeneralHelp() {
        final HelpButton helpButton = new HelpButton("General", ui);

        final String descrGeneral = "Shows basic information about the retained message that is currently selected.";

        final String descrDetailsTopic = "<font>Topic</font>" +
                "<br/>The topic of the retained message.";

        final String descrDetailsQos = "<font>QoS</font>" +
                "<br/>The Quality of Service (QoS) level of the retained message. " +
                "There are three QoS levels:<br/><ul><li><b>0 - At Most Once</b>: Messages are delivered only one time " +
                "or not at all.</li> <li><b>1 - At Least Once</b>: Messages are delivered at least one time and can " +
                "be delivered more than one time.</li> <li><b>2 - Exactly Once</b>: Message delivery is guaranteed with " +
                "no duplicates.</li> </ul> ";

        final String descrDetailsPayloadSize = "<font>Payload Size</font>" +
                "<br/>The amount of data that the payload of the retained message contains in bytes. " +
                "The payload size does not include other data such as user properties or correlation data " +
                "that the retained message can transmit.";

        helpButton.addLines(descrGeneral, descrDetailsTopic, descrDetailsQos, descrDetailsPayloadSize);
        return helpButton;
    }

    /**
     * Help for the expiry section of a retained message. Its text says the remaining time is
     * computed when the page loads, so it does not update until the page is refreshed.
     */
    @NotNull
    public HelpButton buildExpiryHelp() {
        final HelpButton helpButton = new HelpButton("Expiry", ui);

        final String descrExpiry = "Shows all expiry information about this retained message.";
        final String descrExpiryCreationDate = "<font>Creation Date</font>" +
                "<br/>The date and time the retained message was published.";

        final String descrExpiryMessageExpiry = "<font>Message Expiry</font>" +
                "<br/>The message-expiry interval that is set for the retained message. " +
                "The expiry timer starts at the moment that the retained message is published.";

        final String descrExpiryRemainingTime = "<font>Remaining Time</font>" +
                "<br/>The time in seconds until the message expires and is deleted from HiveMQ. " +
                "The time is calculated in seconds at the moment the detail page loads. To recalculate the time " +
                "until message expiration, refresh the detail page in your browser.";

        helpButton.addLines(descrExpiry, descrExpiryCreationDate, descrExpiryMessageExpiry,descrExpiryRemainingTime);

        return helpButton;
    }

    /**
     * Help for MQTT 5 message metadata of a retained message: response topic and correlation data,
     * both marked optional.
     */
    @NotNull
    public HelpButton buildMessageMetadataHelp() {
        final HelpButton helpButton = new HelpButton("Message Metadata", ui);

        final String descrMsgMetaData = "Shows message metadata information for the retained message. This information " +
                "is only available for MQTT 5.";
        final String descrMsgMetaDataResponseTopic = "<font>Response Topic</font> (optional)" +
                "<br/>The identifier used to implement a request/response pattern between clients.";

        final String descrMsgMetaDataCorrelationData = "<font>Correlation Data</font> (optional)" +
                "<br/>The data used to match response requests to the correct response messages.";

        helpButton.addLines(descrMsgMetaData, descrMsgMetaDataResponseTopic, descrMsgMetaDataCorrelationData);

        return helpButton;
    }

    /**
     * Help for MQTT 5 payload metadata: content type and the payload format indicator with its two
     * values, 0 and 1.
     */
    @NotNull
    public HelpButton buildPayloadMetadataHelp() {
        final HelpButton helpButton = new HelpButton("Payload Metadata", ui);

        final String descrPayloadMeta = "Shows information about the type and format of the data in the payload " +
                "of the retained message. This information is only available for MQTT 5.";
        final String descrPayloadMetaContentType = "<font>Content Type</font> (optional)" +
                "<br/>The UTF-8 encoded string that describes the content of the retained message payload. " +
                "For example, text/plain.";

        final String descrPayloadMetaFormat = "<font>Payload Format Indicator</font> (optional)" +
                "<br/>A value that shows whether the message payload contains UTF-8 encoded character data or " +
                "unspecified bytes. Only two values are possible:<br/><ul><li><b>0</b> - The payload of the retained " +
                "message is unspecified bytes.</li> <li><b>1</b> - The payload of the retained message is well-formed " +
                "UTF-8 data.</li> </ul> ";

        helpButton.addLines(descrPayloadMeta, descrPayloadMetaContentType, descrPayloadMetaFormat);

        return helpButton;
    }

    /**
     * Help for the user properties area. The limit of 500 entries in this text is a fixed string,
     * not derived from a parameter as in the session attributes and clients help.
     */
    @NotNull
    public HelpButton buildUserPropertiesHelp() {
        final HelpButton helpButton = new HelpButton("User Properties", ui);

        final String descrUserProperties = "The User Properties area of the details page shows the name and value" +
                " of all user properties for the retained message.";
        final String descrUserPropertiesDefinition = "User properties are defined as part of the sender implementation." +
                " The meaning of the user properties is not defined by MQTT.";

        final String descrUserPropertiesAvailability = "User properties are only available for MQTT 5.";
        final String descrUserPropertiesMaxRows = "The user properties area can display a maximum of 500 entries.";

        helpButton.addLines(descrUserProperties, descrUserPropertiesDefinition,
                descrUserPropertiesAvailability, descrUserPropertiesMaxRows);

        return helpButton;
    }

    /**
     * Help for a client's session section: client ID, connection time, expiry and queue size. Six
     * fragments are passed, starting with the section description.
     */
    @NotNull
    public HelpButton buildSessionHelp() {
        final HelpButton helpButton = new HelpButton("Session", ui);

        final String descrSession = "Shows all the session information about a specific client on a MQTT broker " +
                "or MQTT broker cluster.";
        final String descrSessionClientId = "<font>Client ID</font>" +
                "<br/>Identifies the MQTT client within a MQTT broker or MQTT broker cluster. " +
                "Each client ID must be unique.";

        final String descrSessionConnectedSince = "<font>Connected/Disconnected Since</font>" +
                "<br/>Date and time when the client last established or lost connection with the broker.";

        final String descrExpiresIn = "<font>Session Expires In</font>" +
                "<br/>Shows how long the session will be persisted since page refresh. (Only available for offline clients)";

        final String descrSessionExperyInterval = "<font>Session Expiry Interval</font>" +
                "<br/>Shows the <b>Session Expiry Interval</b> that is set for the client. The expiry timer starts when the client " +
                "disconnects. If the client does not reconnect within the predefined period, the session is invalidated and " +
                "the broker deletes all client information including subscriptions and queued messages. The expiry does not " +
                "apply while the client is connected. A <b>Session Expiry Interval</b> of '0' means session invalidation at disconnect.";


        final String descrSessionMessageQueue = "<font>Message Queue Size</font>" +
                "<br/>This entry shows the current number of messages that are queued for the client. Queued messages are all of " +
                "QoS level greater than zero and may consist of message received, while a persistent client was offline or messages" +
                " that have not yet been acknowledged by an online client.";

        helpButton.addLines(descrSession, descrSessionClientId, descrSessionConnectedSince, descrExpiresIn,
                descrSessionExperyInterval, descrSessionMessageQueue);

        return helpButton;
    }

    /**
     * Help for the connection section. The first three fragments explain MQTT connections in
     * general; the rest describe one displayed field each.
     */
    @NotNull
    public HelpButton buildConnectionHelp() {
        final HelpButton helpButton = new HelpButton("Connection", ui);

        final String descrConnection = "<font>Connection</font>" +
                "<br/>MQTT connections are always between an individual client and the broker. " +
                "Clients never connect directly to each other.";

        final String descrConnect = "To start a connection, the client sends a CONNECT message to the broker. " +
                "The broker responds with a CONNACK message and a status code.";

        final String descrMaintained = "Once a connection is established, the broker maintains the connection " +
                "until the client sends a disconnect command or the connection is lost.";

        final String descrConnectionClientIp = "<font>Client IP</font>" +
                "<br/>The network IP address of the client. The address can be IPv4 or IPv6.";

        final String descrConnectionCleanStart = "<font>Clean Start</font>" +
                "<br/>Shows the type of the session the client requests from the broker." +
                "<br/><ul><li><b>True</b>: Indicates a new session. The broker deletes all previously stored " +
                "subscription information or undelivered messages when the client connects.</li> " +
                "<li><b>False</b>: Indicates a resume of a persistent session if available. The client uses previously " +
                "stored subscription information and gets any undelivered messages.</li></ul> ";

        final String descrConnectionLoginDetails = "<font>Username/Password</font>" +
                "<br/>Authentication information provided by the client when the MQTT connection is established.";

        final String descrConnectionProtocolVersion = "<font>MQTT Version</font>" +
                "<br/>The version number of the MQTT protocol used for the connection.";

        final String descrConnectionKeepAlive = "<font>Keep Alive</font>" +
                "<br/>Shows the maximum period in which the client is allowed to not send any MQTT messages to the broker. " +
                "If the client does not send any messages during the period of the keep alive, the broker disconnects " +
                "the client. A client can send a MQTT PINGREQ message to the broker to keep the connection alive. " +
                "The broker responds with a PINGRESP message to notify the client that the connection is still active.";

        final String descrConnectionListenerAddress = "<font>Listener</font>" +
                "<br/>The type of listener and the address over which the client is connected to the broker.";

        final String descrConnectionNodeId = "<font>Connected Node</font>" +
                "<br/>The unique identifier of the cluster node to which the client is connected";

        helpButton.addLines(descrConnection, descrConnect, descrMaintained, descrConnectionClientIp,
                descrConnectionCleanStart , descrConnectionLoginDetails, descrConnectionProtocolVersion,
                descrConnectionKeepAlive, descrConnectionListenerAddress, descrConnectionNodeId);
        return helpButton;
    }

    /**
     * Help for the TLS section: version, cipher suite and client certificate. The certificate
     * entry relates to the popup built by createCertificatePopup.
     */
    @NotNull
    public HelpButton buildTlsHelp() {
        final HelpButton helpButton = new HelpButton("TLS", ui);

        final String descrTls = "Transport Layer Security (<b>TLS</b>) is a cryptographic protocol that " +
                "provides a secure connection between the client and the broker.";

        final String descrTlsVersion = "<font>TLS Version</font>" +
                "<br/>The TLS version that is in use. For example, 1.0, 1.1, 1.2.";

        final String descrTlsCipherSuite = "<font>Cipher Suite</font>" +
                "<br/>TLS protocols use algorithms from the cipher suite to create keys and encrypt information. " +
                "The cipher suite provides an algorithm for each of these tasks:" +
                "<br/><ul><li>Key exchange</li><li>Bulk encryption</li><li>Message authentication code " +
                "(MAC) and a pseudo random function (PRF)</li></ul>";

        final String descrTlsCertificate = "<font>x509 Certificate</font>" +
                "<br/>Uses a public key infrastructure (PKI) to verify the identity of the person, computer, or " +
                "organisation to which the certificate is issued.";

        helpButton.addLines(descrTls, descrTlsVersion, descrTlsCipherSuite, descrTlsCertificate);

        return helpButton;
    }

    /**
     * Help for the Last Will and Testament section: a general explanation followed by topic, QoS,
     * retained flag and payload.
     */
    @NotNull
    public HelpButton buildWillHelp() {
        final HelpButton helpButton = new HelpButton("Last Will and Testament", ui);

        final String descrWill = "Notifies subscribers when a client disconnects ungracefully. " +
                "Each client can specify a LWT message when it connects to the broker. " +
                "The LWT message is a normal MQTT message with a topic, retained flag, QoS, and payload. " +
                "The broker stores the LWT message until it detects an unexpected " +
                " disconnection by the client. If the client disconnects abruptly, the broker sends " +
                "the LWT message to all clients that subscribe to the topic. The broker discards the LWT " +
                "message if the client disconnects gracefully with a DISCONNECT message.";

        final String descrWillTopic = "<font>Will Topic</font>" +
                "<br/>The topic of the LWT message.";

        final String descrWillQos = "<font>Will QoS</font>" +
                "<br/>The Quality of Service level of the LTW message.";

        final String descrWillRetained = "<font>Will Retained</font>" +
                "<br/>Defines whether the broker processes the LWT message as a retained message.";

        final String descrWillPayload = "<font>Will Payload</font>" +
                "<br/>The payload of the LWT message";

        helpButton.addLines(descrWill, descrWillTopic, descrWillQos, descrWillRetained, descrWillPayload);
        return helpButton;
    }

    /**
     * Builds restriction help for a client. The flag decides whether rate and message-size entries
     * are included, so callers should pass whether those values are shown for the client.
     */
    @NotNull
    public HelpButton buildClientRestrictionsHelp(final boolean isOnlineClient){
        final HelpButton helpButton = new HelpButton("Restrictions", ui);
        final String descrQueueSize = "<font>Maximum Message Queue Size</font>" +
                "<br/>The maximum number of messages the client can store in its message queue.";

        final String descrDropStrategy = "<font>Drop Strategy for Queued Messages</font>" +
                "<br/>Defines how the broker manages messages when the message queue limit is reached. " +
                "<br/><ul><li><b>Discard</b>: The broker drops new messages that arrive after the queue is full.</li>" +
                "<li><b>Discard oldest</b>: When the queue is full, the broker adds new messages to the queue " +
                "and drops the oldest messages.</li></ul>";

        // Online clients get three extra entries, placed before the queue entries: inbound rate,
        // outbound rate and max message size. Offline clients get only the queue size and drop
        // strategy.
        if(isOnlineClient){
            final String descrInboundRate = "<font>Maximum Bytes Per Second Inbound</font>" +
                    "<br/>The maximum amount of bytes the client can receive per second.";

            final String descrOutboundRate = "<font>Maximum Bytes Per Second Outbound</font>" +
                    "<br/>The maximum amount of bytes the client can send per second.";

            final String descrMaxMessageSize = "<font>Max Message Size</font>" +
                    "<br/>The maximum volume of MQTT messages that the client can publish.";

            helpButton.addLines(descrInboundRate, descrOutboundRate, descrMaxMessageSize, descrQueueSize, descrDropStrategy);
        } else {
            helpButton.addLines(descrQueueSize, descrDropStrategy);
        }

        return helpButton;
    }

    /**
     * Help for the proxy protocol section: source and destination address and port, plus the TLV
     * list shown by createTlvPopup.
     */
    @NotNull
    public HelpButton buildProxyProtocolHelp() {
        final HelpButton helpButton = new HelpButton("Proxy Protocol", ui);

        final String descrProxy = "Provides a convenient way to safely transport connection information such as at the client address " +
                "across multiple layers of NAT or TCP proxies.";

        final String descrProxySrc = "<font>Source IP/Port</font>" +
                "<br/>The source (origin) IP address and port of the proxy.";

        final String descrProxyDest = "<font>Destination IP/Port</font>" +
                "<br/>The destination IP address and port of the proxy.";

        final String descrProxyTlv = "<font>Additional TLVs</font>" +
                "<br/>The Type-length-values (TLVs) are key-value pairs that provide optional information such as the SSL " +
                "X509 client certificate Common Names or the TLS version used by a client that connected to the proxy.";

        helpButton.addLines(descrProxy, descrProxySrc, descrProxyDest, descrProxyTlv);
        return helpButton;
    }

    /**
     * Help for the subscriptions list, which pairs each topic with a QoS level in the form
     * produced by createQosLabel.
     */
    @NotNull
    public HelpButton buildSubscriptionsHelp() {
        final HelpButton helpButton = new HelpButton("Subscriptions", ui);

        final String descrSubscriptions = "Shows all topics to which the client subscribes. " +
                "Each subscription consists of a topic and the Quality of Service (QoS) level.";

        final String descrSubscriptionsTopic = "<font>Topic</font>" +
                "<br/>The topics to which the client subscribes. Topic names are simple strings, hierarchically structured " +
                "with forward slashes as delimiters.";

        final String descrSubscriptionsQoS = "<font>QoS</font>" +
                "<br/>The Quality of Service (QoS) level of the subscription. There are three levels:<br/><ul><li>" +
                "<b>0 - At Most Once</b>: Messages are delivered one time only, or not at all.</li> <li>" +
                "<b>1 - At Least Once</b>: Messages are delivered at least once, and can be delivered more than once.</li>" +
                " <li><b>2 - Exactly Once</b>: Message delivery is guaranteed, with no duplicates.</li> </ul> ";

        helpButton.addLines(descrSubscriptions, descrSubscriptionsTopic, descrSubscriptionsQoS);
        return helpButton;
    }

    /**
     * Help for the event history grid. The row limit comes from the caller, so the text matches
     * whatever limit the grid enforces.
     */
    @NotNull
    public HelpButton buildEventHistoryHelp(final int maxEventRows) {

        final HelpButton helpButton = new HelpButton("Event History", ui);

        final String descrEvents = "Provides detailed information for all events that involve the selected client. " +
                "Each event contains a timestamp, a event type, and a detailed info.";

        final String descrEventsTimestamp = "<font>Timestamp</font><br/>The UTC timestamp when the event occurred.";

        final String descrEventsEvent = "<font>Event</font><br/>Shows the type of event.";

        final String descrEventsDetail = "<font>Detail</font><br/>Shows additional information for the client event.";

        final String descrEventTypes = "These are the available event types:<br/><ul><li>" +
                "<b>Successful Connection</b>: The client connected successfully.</li> <li>" +
                "<b>Failed Connection</b>: The client could not connect.</li> <li>" +
                "<b>Graceful Disconnection</b>: The client sent a DISCONNECT packet.</li> <li>" +
                "<b>Ungraceful Disconnection</b>: The client did not sent a DISCONNECT packet.</li> <li>" +
                "<b>Server Disconnection</b>: HiveMQ closed the client connection.</li> <li>" +
                "<b>Session Removed</b>: HiveMQ ended the client session.</li> <li>" +
                "<b>Overload Protection On</b>: The client's overload protection was activated.</li> <li>" +
                "<b>Overload Protection Off</b>: The client's overload protection was deactivated.</li> </ul> ";

        final String descrEventsFilter = "Events can be sorted and filtered by the time interval, event type, " +
                "and event details. To change the order in which events are sorted, click the column header.";

        final String sortHelpEvents = "To change the order in which events are sorted, click the column header.";

        final String filterHelpEvents = "To filter events by type or details, enter your filter criteria in the " +
                "Event and Details columns.";

        final String timeFrameHelpEvents = "To filter for events in a specific timeframe, use the calendar option" +
                " in the Timestamp column to define your desired time period.";

        // Formatted with the locale-aware numberFormat. For example, 10000 becomes "10,000" under
        // an English locale and "10.000" under a German one, which is why setUi must run first for
        // the browser's convention to apply.
        final String helpEventsHint = "The Event History area can display a maximum of " +
                numberFormat.format(maxEventRows) +
                " entries. If the number of events exceeds the display limit, reduce the selected time interval.";

        helpButton.addLines(descrEvents, descrEventsTimestamp, descrEventsEvent,
                descrEventsDetail, descrEventTypes, descrEventsFilter,
                sortHelpEvents, filterHelpEvents, timeFrameHelpEvents, helpEventsHint);

        return helpButton;
    }

    /**
     * Help for session attributes. It explains that ASCII values are shown as text and other
     * values as their size in bytes.
     */
    @NotNull
    public HelpButton buildSessionAttributesHelp(final int maxSessionAttributes) {
        final HelpButton helpButton = new HelpButton("Session Attributes", ui);

        final String descrSessionAttributes = "Shows all session attributes of the client. Each session attribute contains a key and value.";

        final String descrSessionAttributesName = "<font>Key</font>" +
                "<br/>The key of the session attribute.";

        final String descrSessionAttributesValue = "<font>Value</font>" +
                "<br/>The value of the session attribute. If the value contains only ASCII characters, " +
                "an ASCII string displays. If the value contains non-ASCII characters, the size of the value in " +
                "bytes is shown.";

        // Plain string concatenation applies no grouping, so a limit of 10000 appears as "10000",
        // unlike the event history text.
        final String helpSessionAttributes = "The session attributes area can display a maximum of " +
                maxSessionAttributes + " entries.";

        helpButton.addLines(descrSessionAttributes, descrSessionAttributesName,
                descrSessionAttributesValue, helpSessionAttributes);

        return helpButton;
    }

    /**
     * Help for shared subscriptions: one text fragment followed by an animated image.
     */
    @NotNull
    public HelpButton buildSharedSubscriptionsHelp() {
        final HelpButton helpButton = new HelpButton("Shared Subscriptions", ui);

        final String shareSubscriptions = "Standard subscriptions send every subscriber a copy of every message " +
                "which matches the subscribed topic. <br/>Shared subscriptions distribute the message load of the subscribed topic equally " +
                "among each client of the same shared name. HiveMQ delivers the message to one subscriber of the shared name only.";

        helpButton.addLines(shareSubscriptions);

        // The image goes into the button's content layout after addLines, so it sits below the
        // text fragment.
        final VerticalLayout contentLayout = helpButton.getContentLayout();

        final Image icon = new Image();
        icon.setSource(ImageResources.sharedSubscriptionsGif);
        icon.setStyleName("hmq-help-image");

        contentLayout.addComponent(icon);

        return helpButton;
    }

    /**
     * Help for the queue section of a shared subscription, with a single entry for the current
     * queue size.
     */
    @NotNull
    public HelpButton buildQueueHelp(){
        final HelpButton helpButton = new HelpButton("Queue", ui);

        final String descrQueueSize = "<font>Message Queue Size</font>" +
                "<br/>Shows the number of messages that are currently in the message queue of the shared subscription. ";

        helpButton.addLines(descrQueueSize);

        return helpButton;
    }

    /**
     * Help for the general section of a shared subscription: topic and shared name.
     */
    @NotNull
    public HelpButton buildSharedGeneralHelp(){
        final HelpButton helpButton = new HelpButton("General", ui);

        final String helpGeneral = "Shows basic information about the shared subscription that is currently selected.";

        final String helpGeneralTopic = "<font>Topic</font>" +
                "<br/>The topic of the shared subscription.";

        final String helpGeneralShared = "<font>Shared Name</font>" +
                "<br/>The shared name of the shared subscription.";

        helpButton.addLines(helpGeneral, helpGeneralTopic, helpGeneralShared);
        return helpButton;

    }

    /**
     * Help for the clients list of a shared subscription: text entries, then two rows that explain
     * the green and red status icons.
     */
    @NotNull
    public HelpButton buildClientsHelp(final int maxClients){
        final HelpButton helpButton = new HelpButton("Clients", ui);

        final String sharedDetailClients = "The Clients area of the details page shows the client identifier and " +
                "Quality of Service (QoS) level of all clients for the shared subscription.";

        final String helpClientsId = "<font>Client ID</font>" +
                "<br/>Identifies the MQTT client within a MQTT broker or MQTT broker cluster. Each client ID must be unique.";

        // This QoS text lists only levels 0 and 1, unlike the three-level text in
        // buildSubscriptionsHelp.
        final String helpClientsQoS = "<font>QoS</font>" +
                "<br/>The Quality of Service (QoS) level of the shared subscription. There are two levels:<br/><ul>" +
                "<li><b>0 - At Most Once</b>: Messages are delivered one time only, or not at all.</li>" +
                " <li><b>1 - At Least Once</b>: Messages are delivered at least once, and can be delivered more than once.</li> </ul> ";

        // Taken before addLines but filled only at the end, so the icon rows come after every text
        // fragment.
        final VerticalLayout contentLayout = helpButton.getContentLayout();

        final String helpClientsMaxRows = "The clients area can display a maximum of " + maxClients + " entries.";

        helpButton.addLines(sharedDetailClients, helpClientsId, helpClientsQoS, helpClientsMaxRows);

        final Image onlineIcon = new Image();
        onlineIcon.setSource(ImageResources.clientGreenIcon);
        onlineIcon.setStyleName("hmq-help-image");

        // Each icon row is a horizontal layout with the icon on the left and its explanation on
        // the right.
        final HorizontalLayout onlineClientHelpLayout = new StyledHorizontalLayout();
        onlineClientHelpLayout.setStyleName("hmq-help-icon-with-text");
        onlineClientHelpLayout.setSizeFull();

        final Label onlineClientHelp = new Label("This icon means the client is currently connected");
        onlineClientHelp.setStyleName("hmq-clients-help-text");

        onlineClientHelpLayout.addComponents(onlineIcon,onlineClientHelp);
        // Ratios 0.1 and 0.9 give the icon a tenth of the row's spare width and the text the rest.
        // The offline row below uses the same split, so both rows line up.
        onlineClientHelpLayout.setExpandRatio(onlineIcon,0.1f);
        onlineClientHelpLayout.setExpandRatio(onlineClientHelp,0.9f);

        final Image offlineIcon = new Image();
        offlineIcon.setSource(ImageResources.clientRedIcon);
        offlineIcon.setStyleName("hmq-help-image");

        final HorizontalLayout offlineLayout = new StyledHorizontalLayout();
        offlineLayout.setSizeFull();
        offlineLayout.setStyleName("hmq-help-icon-with-text");

        final Label offlineHelp = new Label("This icon means the client is currently disconnected");
        offlineHelp.setStyleName("hmq-clients-help-text");

        offlineLayout.addComponents(offlineIcon,offlineHelp);
        offlineLayout.setExpandRatio(offlineIcon,0.1f);
        offlineLayout.setExpandRatio(offlineHelp,0.9f);

        contentLayout.addComponents(onlineClientHelpLayout,offlineLayout);

        return helpButton;
    }

    /**
     * Returns a popup that shows a string read-only with a copy link. The window is returned but
     * not opened; callers open it themselves, for example through createValueComponent's link.
     */
    @NotNull
    public PopupWindow createTextPopup(final String title, final String text) {

        final PopupWindow popupWindow = createPopupWindow();

        final VerticalLayout layout = buildTextPopupLayout(title, text, popupWindow);

        popupWindow.setContent(layout);
        return popupWindow;
    }

    /**
     * Returns a popup that shows bytes as UTF-8, hexadecimal or binary, with a download button for
     * the full array. Large content is shown only partly; see buildBytesPopupLayout.
     */
    public PopupWindow createBytesPopup(final String title, final byte[] content) {

        final PopupWindow popupWindow = createPopupWindow();

        final VerticalLayout layout = buildBytesPopupLayout(title, content, popupWindow);

        popupWindow.setContent(layout);
        return popupWindow;
    }

    /**
     * Returns a popup with three columns taken from a parsed Bouncy Castle certificate: issuer
     * names, validity and extensions.
     */
    public PopupWindow createCertificatePopup(final Certificate parsedCertificate) {

        final PopupWindow popupWindow = createPopupWindow();

        final VerticalLayout layout = buildCertificatePopupLayout(parsedCertificate, popupWindow);

        popupWindow.setContent(layout);
        return popupWindow;
    }

    /**
     * Returns a popup that lists proxy-protocol TLVs as type name and UTF-8 decoded value pairs.
     */
    public PopupWindow createTlvPopup(final List<ByteBlock> tlvs) {
        final PopupWindow popupWindow = createPopupWindow();
        final VerticalLayout layout = buildTlvPopupLayout(tlvs, popupWindow);
        popupWindow.setContent(layout);
        return popupWindow;

    }

    /**
     * Shortcut for createValueComponent with no audit event key and the standard value style.
     */
    @NotNull
    public Component createLabelWithOptionalLink(final boolean showLink, final String linkLabel, final String value, @Nullable final Window popupWindow) {
        return createValueComponent(showLink, linkLabel, value, popupWindow, null, "hmq-value");
    }

    /**
     * Like createLabelWithOptionalLink, but a non-null eventKey is written to the audit log each
     * time the link is clicked.
     */
    @NotNull
    public Component createLinkedValueComponent(final boolean showLink, final String linkLabel, final String value, @Nullable final Window popupWindow, @Nullable final String eventKey) {
        return createValueComponent(showLink, linkLabel, value, popupWindow, eventKey, "hmq-value");
    }

    /**
     * Returns either a bare label or the label next to a link button that opens popupWindow. The
     * same window object is reused on every click.
     */
    @NotNull
    public Component createValueComponent(final boolean showLink,
                                          final String linkLabel,
                                          final String value,
                                          @Nullable final Window popupWindow,
                                          @Nullable final String eventKey,
                                          final String styleName) {
        // Built before the decision below, but returned only when a link is added; the bare-label
        // path discards it.
        final HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setStyleName(styleName);
        layout.setSpacing(false);
        layout.setMargin(false);

        final Label label = new Label(value);

        // With showLink false or no window, there is nothing to open, so only the styled label is
        // returned. A false showLink wins even when a window is supplied.
        if (!showLink || popupWindow == null) {
            label.setStyleName(styleName);
            return label;
        }

        final Button showMore = new Button(linkLabel);
        showMore.setStyleName("hmq-link-button");
        showMore.addStyleName("hmq-link-button-small");

        // The listener reads the ui field when clicked, not when created, so a later setUi changes
        // where the window opens.
        showMore.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // Logging happens before the window opens, so the event is recorded on every
                // click, including clicks that reopen an already-open window.
                if (eventKey != null) {
                    AuditLog.logUiEvent(ui, eventKey);
                }
                // Centers the window before adding it to the UI and then raises it above other
                // open windows.
                popupWindow.center();
                ui.addWindow(popupWindow);
                popupWindow.bringToFront();
            }
        });

        layout.addComponents(label, showMore);

        return layout;
    }

    /**
     * Shows the QosLevel label for the subscription's QoS, or a fixed text when the subscription
     * has no QoS or fromMqttQos finds no matching level.
     */
    @NotNull
    public Label createQosLabel(final Subscription subscription) {
        final QosLevel qosLevel = subscription.getQos() != null ? QosLevel.fromMqttQos(subscription.getQos()) : null;
        return new Label(qosLevel != null ? qosLevel.toString() : "No quality of service set");
    }

    /**
     * Sorts subscriptions into two lists by topic form. The map always has exactly the keys
     * "Shared" and "Single", each with a possibly empty list. The manager argument is not read;
     * the parse call is static.
     */
    public Map<String, List<Subscription>> splitSharedAndSingle(final Set<Subscription> subscriptions, final SharedSubscriptionManager sharedSubscriptionManager) {
        final Map<String, List<Subscription>> map = new HashMap<>();
        final List<Subscription> sharedSubs = new ArrayList<>();
        final List<Subscription> singleSubs = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            // A topic that parseSharedSubscription cannot parse as shared, so that it returns
            // null, counts as a single subscription.
            if (SharedSubscriptionManager.parseSharedSubscription(subscription.getTopic()) == null) {
                singleSubs.add(subscription);
            } else {
                sharedSubs.add(subscription);
            }
        }

        // Only the shared list is sorted, using Subscription's natural order. The single list
        // keeps the iteration order of the set it came from.
        Collections.sort(sharedSubs);
        map.put("Shared", sharedSubs);
        map.put("Single", singleSubs);
        return map;
    }

    /**
     * Shared first step of all four popup builders: a PopupWindow bound to the current UI with the
     * common style.
     */
    @NotNull
    private PopupWindow createPopupWindow() {
        final PopupWindow popupWindow = new PopupWindow(ui);
        popupWindow.addStyleName("hmq-show-more");
        return popupWindow;
    }

    /**
     * Layout for the text popup: a header with icon, title and close button, a disabled text area
     * with the content, and a footer with a copy link and an OK button.
     */
    @NotNull
    private VerticalLayout buildTextPopupLayout(final String title, final String text, final Window popupWindow) {
        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(false);
        layout.setStyleName("hmq-popup-layout");

        final Label titleLabel = new Label(title);
        final Label contentLabel = new Label("Content");

        final TextArea content = new TextArea();
        final CopyToClipboardLink copyToClipboardLink = new CopyToClipboardLink();

        // The footer button and the header button below are both CloseWindowButtons for the same
        // window, built with different boolean flags.
        final CloseWindowButton okButton = new CloseWindowButton(popupWindow, false, "OK");

        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setWidth(100, Sizeable.Unit.PERCENTAGE);
        header.setStyleName("hmq-popup-title");
        header.setSpacing(false);
        header.setMargin(false);

        final Label symbol = new Label();
        symbol.setIcon(FontAwesome.INFO_CIRCLE);
        symbol.setStyleName("hmq-clients-help-head");

        titleLabel.setStyleName("hmq-clients-help-head");

        final CloseWindowButton cancelButton = new CloseWindowButton(popupWindow, true, "OK");

        header.addComponents(symbol, titleLabel, cancelButton);

        contentLabel.setStyleName("hmq-key");

        // The text is set directly, and the area is disabled so the content cannot be edited.
        content.setValue(text);
        content.setStyleName("hmq-popup-textarea");
        content.setEnabled(false);

        final VerticalLayout contentLayout = new StyledVerticalLayout();
        contentLayout.setStyleName("hmq-show-more-content");
        contentLayout.setSpacing(false);
        contentLayout.setMargin(false);

        contentLayout.addComponents(contentLabel, content);

        final HorizontalLayout footer = new StyledHorizontalLayout();
        footer.setSpacing(true);
        footer.setMargin(false);
        footer.setSizeFull();
        footer.setStyleName("hmq-confirm-buttons");
        footer.addComponents(copyToClipboardLink, okButton);
        // The copy link sits at the left and the OK button at the right of the full-width footer.
        footer.setComponentAlignment(copyToClipboardLink, Alignment.MIDDLE_LEFT);
        footer.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        layout.addComponents(header, contentLayout, footer);
        return layout;
    }

    /**
     * Layout for the bytes popup: the same header as the text popup, a format selector, the
     * content area, and a footer whose buttons depend on truncation.
     */
    @NotNull
    private VerticalLayout buildBytesPopupLayout(final String title, final byte[] content, final Window popupWindow) {

        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(false);
        layout.setStyleName("hmq-popup-layout");

        final Label titleLabel = new Label(title);
        final Label showAsLabel = new Label("Show as");
        final ComboBox<String> showAsComboBox = new ComboBox<>();
        final Label contentLabel = new Label("Content");

        final TextArea contentText = new TextArea();
        final CopyToClipboardLink copyToClipboardLink = new CopyToClipboardLink();
        // Builds the download name from the title. For example, "Will Payload: Raw" becomes "will
        // payload: raw", then "will_payload:_raw", then "will_payload__raw", and the download is
        // named "will_payload__raw.dat". trim runs after the spaces are already replaced, so it
        // removes only other leading or trailing whitespace.
        final String fileName = title.toLowerCase().replace(" ", "_").replace(":", "_").trim();
        // The download button receives the full array, not the shortened one, so the whole content
        // stays downloadable when the display is shortened.
        final DownloadRawButton downloadRawButton = new DownloadRawButton(fileName + ".dat", content);
        final CloseWindowButton okButton = new CloseWindowButton(popupWindow, false, "OK");

        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setWidth(100, Sizeable.Unit.PERCENTAGE);
        header.setStyleName("hmq-popup-title");
        header.setSpacing(false);
        header.setMargin(false);

        final Label symbol = new Label();
        symbol.setIcon(FontAwesome.INFO_CIRCLE);
        symbol.setStyleName("hmq-clients-help-head");

        titleLabel.setStyleName("hmq-clients-help-head");

        final CloseWindowButton cancelButton = new CloseWindowButton(popupWindow, true, "OK");
        header.addComponents(symbol, titleLabel, cancelButton);

        showAsLabel.setStyleName("hmq-key");
        // These three strings must match the case labels in createShowAsValueChangeListener; any
        // other value falls through to the UTF-8 rendering.
        showAsComboBox.setItems("UTF-8 String", "Hexadecimal", "Binary");
        showAsComboBox.setStyleName("hmq-content-combobox");
        // Set before the listener is registered at the call below, so choosing the default fires
        // no event and the initial text is set directly instead.
        showAsComboBox.setValue("UTF-8 String");
        // With empty selection and typing disabled, the box can hold only one of the three
        // options.
        showAsComboBox.setEmptySelectionAllowed(false);
        showAsComboBox.setTextInputAllowed(false);

        boolean contentTruncated = false;
        byte[] shownContent = content;

        // Only the first 100 KiB are shown; the full content stays available for download
        if (content.length > 100 * 1024) {
            // For example, 150000 bytes exceed 102400, so only the first 102400 are rendered and
            // every rendering ends in "...". A multi-byte UTF-8 character cut at the boundary
            // decodes to a replacement character.
            contentTruncated = true;
            shownContent = ByteUtils.subArray(content, 0, 100 * 1024);
        }

        // Hex and binary strings are built once from the displayed bytes, so switching formats
        // does no further conversion.
        createShowAsValueChangeListener(contentTruncated, shownContent, showAsComboBox, contentText);

        contentLabel.setStyleName("hmq-key");

        // Initial UTF-8 view, with the same "..." suffix the listener's default branch produces,
        // so switching back to UTF-8 shows identical text.
        contentText.setValue(new String(shownContent, Charsets.UTF_8) + (contentTruncated ? "..." : ""));
        contentText.setStyleName("hmq-popup-textarea");
        contentText.setEnabled(false);

        final VerticalLayout contentLayout = new StyledVerticalLayout();
        contentLayout.setStyleName("hmq-show-more-content");
        contentLayout.setSpacing(false);
        contentLayout.setMargin(false);

        // The empty label adds a blank row between the selector and the content heading.
        contentLayout.addComponents(showAsLabel, showAsComboBox, new Label(), contentLabel, contentText);

        final HorizontalLayout footer = new StyledHorizontalLayout();
        footer.setSizeFull();
        footer.setSpacing(true);
        footer.setMargin(false);
        footer.setSizeFull();
        footer.setStyleName("hmq-confirm-buttons");

        // When the content is truncated the copy link is left out, so only the download button
        // offers the data, and it offers all of it.
        if (contentTruncated) {
            footer.addComponents(downloadRawButton, okButton);
            footer.setComponentAlignment(downloadRawButton, Alignment.MIDDLE_LEFT);
            footer.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);
        } else {
            footer.addComponents(copyToClipboardLink, downloadRawButton, okButton);
            footer.setComponentAlignment(copyToClipboardLink, Alignment.MIDDLE_LEFT);
            footer.setComponentAlignment(downloadRawButton, Alignment.MIDDLE_CENTER);
            footer.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);
        }

        layout.addComponents(header, contentLayout, footer);
        return layout;
    }

    /**
     * Layout for the certificate popup. It also adds a certificate-specific style to the window
     * itself, so this layout must be used with a window from createPopupWindow that is not shared
     * with other popups.
     */
    @NotNull
    private VerticalLayout buildCertificatePopupLayout(final Certificate parsedCertificate, final Window popupWindow) {
        popupWindow.addStyleName("hmq-popup-certificate");

        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(false);
        layout.setStyleName("hmq-popup-layout");

        final Label titleLabel = new Label("Client Certificate");
        titleLabel.setStyleName("hmq-clients-help-head");

        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setWidth(100, Sizeable.Unit.PERCENTAGE);
        header.setStyleName("hmq-popup-title");
        header.setSpacing(false);
        header.setMargin(false);

        final Label symbol = new Label();
        symbol.setIcon(FontAwesome.INFO_CIRCLE);
        symbol.setStyleName("hmq-clients-help-head");

        final CloseWindowButton cancelButton = new CloseWindowButton(popupWindow, true, "OK");

        header.addComponents(symbol, titleLabel, cancelButton);

        final HorizontalLayout content = new StyledHorizontalLayout();
        content.setStyleName("hmq-popup-content");
        content.setSizeFull();
        content.setSpacing(true);
        content.setMargin(false);

        // Each column is built independently from the same parsed certificate; the issuer name is
        // read once for the first column and again for the second.
        final VerticalLayout issuerLayout = buildIssuerInfoLayout(parsedCertificate);
        final VerticalLayout validityLayout = buildValidityInfoLayout(parsedCertificate);
        final VerticalLayout extensionsLayout = buildExtensionsLayout(parsedCertificate);

        content.addComponents(issuerLayout, validityLayout, extensionsLayout);
        // The ratios 0.33, 0.27 and 0.4 sum to 1, dividing the content width among the issuer,
        // validity and extensions columns.
        content.setExpandRatio(issuerLayout, 0.33f);
        content.setExpandRatio(validityLayout, 0.27f);
        content.setExpandRatio(extensionsLayout, 0.4f);

        final CloseWindowButton okButton = new CloseWindowButton(popupWindow, false, "OK");
        final HorizontalLayout footer = new StyledHorizontalLayout();
        footer.setSizeFull();
        footer.setSpacing(true);
        footer.setMargin(false);
        footer.setSizeFull();
        footer.setStyleName("hmq-confirm-buttons");

        footer.addComponents(okButton);
        footer.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        layout.addComponents(header, content, footer);
        return layout;
    }

    /**
     * Layout for the TLV popup: the common header, the list from buildTlvList restyled as popup
     * content, and a footer with only an OK button.
     */
    @NotNull
    private VerticalLayout buildTlvPopupLayout(final List<ByteBlock> tlvs, final Window popupWindow)  {
        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(false);
        layout.setStyleName("hmq-popup-layout");

        final Label titleLabel = new Label("Proxy Protocol TLVs");
        titleLabel.setStyleName("hmq-clients-help-head");

        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setWidth(100, Sizeable.Unit.PERCENTAGE);
        header.setStyleName("hmq-popup-title");
        header.setSpacing(false);
        header.setMargin(false);

        final Label symbol = new Label();
        symbol.setIcon(FontAwesome.INFO_CIRCLE);
        symbol.setStyleName("hmq-clients-help-head");

        final CloseWindowButton cancelButton = new CloseWindowButton(popupWindow, true, "OK");
        header.addComponents(symbol, titleLabel, cancelButton);

        final VerticalLayout content = buildTlvList(tlvs);
        content.setStyleName("hmq-popup-content");
        final CloseWindowButton okButton = new CloseWindowButton(popupWindow, false, "OK");
        final HorizontalLayout footer = new StyledHorizontalLayout();
        footer.setSizeFull();
        footer.setSpacing(true);
        footer.setMargin(false);
        footer.setSizeFull();
        footer.setStyleName("hmq-confirm-buttons");

        footer.addComponents(okButton);
        footer.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        layout.addComponents(header, content, footer);
        return layout;
    }

    /**
     * Adds one key label and one value label per TLV in list order. An empty list yields an empty
     * layout, so the popup then shows only its header and footer.
     */
    private VerticalLayout buildTlvList(final List<ByteBlock> tlvs) {
        final VerticalLayout tlvLayout = new StyledVerticalLayout();
        tlvLayout.setSpacing(false);
        tlvLayout.setMargin(false);

        for (ByteBlock block : tlvs) {
            final byte[] bytes = block.getBytes();
            final HAProxyTLV.Type type = block.getType();

            // The key is the Netty HAProxyTLV.Type enum constant's name.
            final Label key = new Label(type.name());
            // Every value is decoded as UTF-8 regardless of type, so a binary TLV shows
            // replacement characters rather than failing.
            final String value = new String(bytes, Charsets.UTF_8);
            final Label valueItem = new Label(value);
            key.setStyleName("hmq-key");
            valueItem.setStyleName("hmq-value");
            tlvLayout.addComponents(key, valueItem);
        }
        return tlvLayout;
    }

    /**
     * Builds the "General" column from the issuer distinguished name: common name, organization
     * and organizational unit, plus the certificate serial number.
     */
    @NotNull
    private VerticalLayout buildIssuerInfoLayout(final Certificate parsedCertificate) {
        // The variable is named subject but holds the issuer name, so every name in this column
        // belongs to the issuer.
        final X500Name subject = parsedCertificate.getIssuer();

        final RDN[] ouArray = subject.getRDNs(BCStyle.OU);
        final RDN[] oArray = subject.getRDNs(BCStyle.O);
        final RDN[] cnArray = subject.getRDNs(BCStyle.CN);

        // Only the first RDN of each type and its first attribute value are used. A name without
        // that attribute gives an empty string, so the label is empty rather than missing.
        final String organizationalUnit = ouArray.length > 0 ? IETFUtils.valueToString(ouArray[0].getFirst().getValue()) : "";
        final String organization = oArray.length > 0 ? IETFUtils.valueToString(oArray[0].getFirst().getValue()) : "";
        final String commonName = cnArray.length > 0 ? IETFUtils.valueToString(cnArray[0].getFirst().getValue()) : "";
        // The serial comes from the certificate itself, not from the issuer name.
        final String serial = parsedCertificate.getSerialNumber().toString();

        final VerticalLayout issuer = new StyledVerticalLayout();
        issuer.setMargin(false);
        issuer.setSpacing(false);

        final HorizontalLayout heading = new StyledHorizontalLayout();
        final Label generalLabel = new Label("General");
        heading.setStyleName("hmq-info-heading");
        heading.addComponent(generalLabel);
        heading.setSpacing(false);
        heading.setMargin(false);

        final Label cnKey = new Label("Common Name");
        final Label oKay = new Label("Organization");
        final Label ouKay = new Label("Organizational Unit");
        final Label serialKey = new Label("Serial");

        cnKey.setStyleName("hmq-key");
        oKay.setStyleName("hmq-key");
        ouKay.setStyleName("hmq-key");
        serialKey.setStyleName("hmq-key");

        final Label cnValue = new Label(commonName);
        final Label oValue = new Label(organization);
        final Label ouValue = new Label(organizationalUnit);
        final Label serialValue = new Label(serial);

        cnValue.setStyleName("hmq-value");
        oValue.setStyleName("hmq-value");
        ouValue.setStyleName("hmq-value");
        serialValue.setStyleName("hmq-value");

        issuer.addComponents(heading,
                cnKey, cnValue,
                oKay, oValue,
                ouKay, ouValue,
                serialKey, serialValue);
        return issuer;
    }

    /**
     * Builds the second column: X.509 version, validity dates, and country and state, which are
     * also taken from the issuer name.
     */
    @NotNull
    private VerticalLayout buildValidityInfoLayout(final Certificate parsedCertificate) {
        final X500Name subject = parsedCertificate.getIssuer();

        final RDN[] countryArray = subject.getRDNs(BCStyle.C);
        final RDN[] stateArray = subject.getRDNs(BCStyle.ST);

        // Same rule as the issuer column: the first RDN's first value, or an empty string when the
        // attribute is absent.
        final String country = countryArray.length > 0 ? IETFUtils.valueToString(countryArray[0].getFirst().getValue()) : "";
        final String state = stateArray.length > 0 ? IETFUtils.valueToString(stateArray[0].getFirst().getValue()) : "";

        final VerticalLayout info = new StyledVerticalLayout();
        info.setSpacing(false);
        info.setMargin(false);

        final HorizontalLayout heading = new StyledHorizontalLayout();
        // The heading row holds an empty label, so this column has a heading row with no text.
        final Label icon = new Label();
        heading.setStyleName("hmq-info-heading");
        heading.addComponent(icon);
        heading.setSpacing(false);
        heading.setMargin(false);

        final Label versionLabel = new Label("X.509 Version");
        final Label validFrom = new Label("Valid From");
        final Label validUntil = new Label("Valid Until");
        final Label countryLabel = new Label("Country");
        final Label stateLabel = new Label("State");

        versionLabel.setStyleName("hmq-key");
        validFrom.setStyleName("hmq-key");
        validUntil.setStyleName("hmq-key");
        countryLabel.setStyleName("hmq-key");
        stateLabel.setStyleName("hmq-key");

        // Prefixing an empty string turns the int version number into label text.
        final Label version = new Label("" + parsedCertificate.getVersionNumber());

        // Start and end times are converted to epoch milliseconds and formatted by UiUtils, so
        // both dates share the app's date format.
        final String startDate = UiUtils.formatDateTime(parsedCertificate.getStartDate().getDate().getTime());
        final String endDate = UiUtils.formatDateTime(parsedCertificate.getEndDate().getDate().getTime());

        final Label validFromValue = new Label(startDate);
        final Label validUntilValue = new Label(endDate);
        final Label countryValue = new Label(country);
        final Label stateValue = new Label(state);

        version.setStyleName("hmq-value");
        validFromValue.setStyleName("hmq-value");
        validUntilValue.setStyleName("hmq-value");
        countryValue.setStyleName("hmq-value");
        stateValue.setStyleName("hmq-value");

        info.addComponents(heading,
                versionLabel, version,
                validFrom, validFromValue,
                validUntil, validUntilValue,
                countryLabel, countryValue,
                stateLabel, stateValue);
        return info;
    }

    /**
     * Builds the extensions column. It rebuilds the OID name table first, because addExtensionRows
     * looks names up in it.
     */
    @NotNull
    private VerticalLayout buildExtensionsLayout(final Certificate parsedCertificate) {
        initExtensionNames();

        final VerticalLayout layout = new StyledVerticalLayout();
        final HorizontalLayout heading = new StyledHorizontalLayout();
        final Label extensions = new Label("Extensions");

        heading.setStyleName("hmq-info-heading");
        heading.addComponent(extensions);
        heading.setSpacing(false);
        heading.setMargin(false);
        layout.addComponent(heading);
        layout.setSpacing(false);
        layout.setMargin(false);

        // The extensions come from the TBS part of the certificate; a certificate without an
        // extensions block gives null here.
        final Extensions certificateExtensions = parsedCertificate.getTBSCertificate().getExtensions();

        // Without extensions the column shows a single placeholder value, and the critical and
        // non-critical lookups below are skipped.
        if (certificateExtensions == null) {
            final Label noExtensions = new Label("No Extensions Found");
            noExtensions.setStyleName("hmq-value");
            layout.addComponent(noExtensions);
            return layout;
        }
        
        final ASN1ObjectIdentifier[] critical = certificateExtensions.getCriticalExtensionOIDs();
        final ASN1ObjectIdentifier[] nonCritical = certificateExtensions.getNonCriticalExtensionOIDs();

        // Critical extensions are listed before non-critical ones, each group in the order Bouncy
        // Castle returns it.
        addExtensionRows(parsedCertificate, layout, critical);
        addExtensionRows(parsedCertificate, layout, nonCritical);

        return layout;
    }

    /**
     * Adds a name row and a value row per OID. It is used for both the critical and the
     * non-critical array despite the parameter name.
     */
    private void addExtensionRows(final Certificate parsedCertificate,
                                  final VerticalLayout layout,
                                  final ASN1ObjectIdentifier[] criticalExtensions) {
        for (final ASN1ObjectIdentifier criticalExtension : criticalExtensions) {
            // An OID missing from extensionNames gives a null lookup, so its key label gets null
            // text; only the nine OIDs in initExtensionNames have names.
            final Label keyLabel = new Label(extensionNames.get(criticalExtension.getId()));
            // The value is looked up again per OID through extensionValue rather than reusing the
            // Extensions object from the caller.
            final Label value = new Label(extensionValue(parsedCertificate, criticalExtension));

            keyLabel.setStyleName("hmq-key");
            value.setStyleName("hmq-value");

            layout.addComponents(keyLabel, value);
        }
    }

    /**
     * Re-reads the certificate's extensions, parses the value stored under the OID, and renders it
     * with the ASN.1 primitive's toString. The OID must come from that same certificate so the
     * parsed value is present.
     */
    private String extensionValue(final Certificate parsedCertificate,
                                  final ASN1ObjectIdentifier extension) {
        return parsedCertificate.getTBSCertificate().getExtensions().getExtensionParsedValue(extension).toASN1Primitive().toString();
    }


    /**
     * Replaces the whole map on each call, so repeated certificate popups always see the same nine
     * entries. Keys are the dotted strings that ASN1ObjectIdentifier.getId returns.
     */
    private void initExtensionNames() {
        extensionNames = new HashMap<>();

        extensionNames.put("2.5.29.14", "Subject Key Identifier");
        extensionNames.put("2.5.29.15", "Key Usage");
        extensionNames.put("2.5.29.17", "Subject Alternative Name");
        extensionNames.put("2.5.29.19", "Basic Constraints");
        extensionNames.put("2.5.29.20", "CRL Number");
        extensionNames.put("2.5.29.31", "CRL Distribution Points");
        extensionNames.put("2.5.29.32", "Certificate Policies");
        extensionNames.put("2.5.29.35", "Authority Key Identifier");
        extensionNames.put("2.5.29.37", "Extended Key Usage");
    }

    /**
     * Precomputes the hexadecimal and binary renderings of the displayed bytes and registers a
     * listener that swaps the text area between them and UTF-8. Both renderings end in "..." when
     * the content was truncated.
     */
    private void createShowAsValueChangeListener(final boolean contentTruncated, final byte[] shownContent, final ComboBox<String> showAsComboBox, final TextArea contentText) {
        final String hexString = ByteCodec.toHex(shownContent);

        final StringBuilder hex = new StringBuilder();
        // Cuts the hex string into two-character groups, each followed by a space; for example
        // "0aff" becomes "0a ff ".
        for (int i = 0; i < hexString.length(); i = i + 2) {
            hex.append(hexString, i, i + 2);
            hex.append(" ");
        }

        final StringBuilder bin = new StringBuilder();
        for (final byte b : shownContent) {
            // Masking with 0xFF turns the signed byte into 0 to 255, and the padded format plus
            // the replace makes it eight digits. For example, byte 5 gives "101", padded to "
            // 101" and then "00000101", while byte -1 gives "11111111".
            bin.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
            bin.append(" ");
        }

        // Matches the "..." that the UTF-8 view appends, so all three views mark truncation the
        // same way.
        if (contentTruncated) {
            hex.append("...");
            bin.append("...");
        }

        // The builders and the decoded bytes are captured by the lambda. Each change rebuilds the
        // hex or binary string from its builder and decodes UTF-8 again for the default branch.
        showAsComboBox.addValueChangeListener(event -> {
            switch (event.getValue()) {
                case "Binary":
                    contentText.setValue(bin.toString());
                    break;
                case "Hexadecimal":
                    contentText.setValue(hex.toString());
                    break;
                default:
                    // Covers "UTF-8 String" and any other value, giving the same text as the
                    // initial value set in buildBytesPopupLayout.
                    contentText.setValue(new String(shownContent, Charsets.UTF_8) + (contentTruncated ? "..." : ""));
                    break;
            }
        });
    }

    /**
     * Returns the UI set through setUi, or null if setUi has not run yet.
     */
    public UI getUi() {
        return ui;
    }

    /**
     * Stores the UI used by every help button, popup window and link click, and switches the
     * number format to the browser's locale. It must run before those builders.
     */
    public void setUi(final UI ui) {
        this.ui = ui;
        // called from the view's executor: the session's browser details are read under its lock
        ui.getSession().lock();
        try {
            // The browser locale decides grouping and decimal separators for numbers that go
            // through numberFormat, such as the event history row limit.
            numberFormat = NumberFormat.getInstance(ui.getPage().getWebBrowser().getLocale());
        } finally {
            ui.getSession().unlock();
        }
    }

    /**
     * Returns the current format: the JVM default locale before setUi, the browser's locale after
     * it. Callers share this instance rather than a copy.
     */
    public NumberFormat getNumberFormat() {
        return numberFormat;
    }
}
