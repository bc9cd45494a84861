/*
 * Turns each traced MQTT packet into a one-line, readable description and writes it at debug level
 * to the given SLF4J logger, with the client identifier placed in the logging MDC for the duration
 * of the call. record() sets the MDC, and describePacket() chooses a per-type append method from
 * the packet's reported type and casts the packet to the matching message class. Each append
 * method writes its fields into one shared StringBuilder in a fixed order and ends with a closing
 * parenthesis. Shared helpers add optional properties only when they are present, so absent values
 * leave no text. Three flags read from configuration at construction decide whether payloads,
 * authentication data and plain passwords may appear.
 */
package app.logging;

import config2.ConfigReader;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.tracing.TraceRecorder;

import format.PayloadFormatIndicator;

import app.mqtt.MqttPacket;
import qos.Qos;

import auth.AuthMessage;

import connack.ConnAckMessage;

import app.connect.message.ConnectMessage;
import connection.ConnectionData;

import disconnect.DisconnectMessage;

import app.mqtt.base.AbstractPacket;
import app.userproperties.UserProperty;

import puback.PubAckMessage;

import pubcomp.PubCompMessage;

import publish.PublishMessage;

import item.Item;

import pubrel.MessageWrapper;

import suback.SubAckMessage;

import subscribe.SubscribePacket;
import app.client.Subscription;

import app.mqtt.UnsubackPacket2;

import app.mqtt2.UnsubscribePacket2;

import client.ClientConnection2;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.MDC;

public class PacketLogger implements TraceRecorder {

    private final @NotNull Logger log;
    /**
     * These flags are read once in the constructor from the configuration keys below, so later
     * configuration changes do not reach an existing logger.
     */
    private final boolean logPayloads;
    private final boolean logAuthData;
    /**
     * When true, appendPassword prints a fixed mask instead of any password content.
     */
    private final boolean hidePasswords;

    public PacketLogger(@NotNull final Logger log, @NotNull final ConfigReader cfg) {
        this.log = log;
        this.logPayloads = cfg.getBoolean("trace-recording.log.payloads");
        this.logAuthData = cfg.getBoolean("trace-recording.log.auth-data");
        this.hidePasswords = cfg.getBoolean("hide-client-passwords");
    }

    @Override
    public void record(final @NotNull ClientConnection2 clientConnection, @NotNull final MqttPacket mqttPacket, @NotNull final TraceRecorder.Direction direction) {
        // The clientId MDC entry lets the logging layout tag the line with the connection's
        // client; MDC is bound to the thread, so it has to be set on the same thread that calls
        // log.debug.
        MDC.put("clientId", clientConnection.getClientId());
        final String description = describePacket(mqttPacket, direction);
        log.debug(description);
        // clear() removes every MDC entry of this thread, not only clientId, so any other values a
        // caller put in the MDC are also gone after record returns.
        MDC.clear();
    }

    /**
     * Builds the text in two parts: a direction prefix, then a type-specific body. Each cast
     * assumes the packet object really is the class that matches its reported type; otherwise a
     * ClassCastException escapes to record.
     */
    private String describePacket(final @NotNull MqttPacket mqttPacket, @NotNull final TraceRecorder.Direction direction) {
        final StringBuilder builder = new StringBuilder();

        // Anything other than INCOMING counts as sent; for example, an outgoing PINGREQ produces
        // 'Sent PINGREQ message'.
        if (direction == TraceRecorder.Direction.INCOMING) {
            builder.append("Received ");
        } else {
            builder.append("Sent ");
        }

        switch (mqttPacket.getPacketType()) {
            case CONNECT:
                appendConnect((ConnectMessage) mqttPacket, builder);
                break;
            case CONNACK:
                appendConnAck((ConnAckMessage) mqttPacket, builder);
                break;
            case PUBLISH:
                appendPublish((PublishMessage) mqttPacket, builder);
                break;
            case PUBACK:
                appendPuback((PubAckMessage) mqttPacket, builder);
                break;
            case PUBREC:
                appendPubrec((Item) mqttPacket, builder);
                break;
            case PUBREL:
                appendPubrel((MessageWrapper) mqttPacket, builder);
                break;
            case PUBCOMP:
                appendPubcomp((PubCompMessage) mqttPacket, builder);
                break;
            case SUBSCRIBE:
                appendSubscribe((SubscribePacket) mqttPacket, builder);
                break;
            case SUBACK:
                appendSuback((SubAckMessage) mqttPacket, builder);
                break;
            case UNSUBSCRIBE:
                appendUnsubscribe((UnsubscribePacket2) mqttPacket, builder);
                break;
            case UNSUBACK:
                appendUnsuback((UnsubackPacket2) mqttPacket, builder);
                break;
            // Ping packets carry no fields, so only the type name is written and no parentheses
            // follow.
            case PINGREQ:
                builder.append("PINGREQ message");
                break;
            case PINGRESP:
                builder.append("PINGRESP message");
                break;
            case DISCONNECT:
                appendDisconnect((DisconnectMessage) mqttPacket, builder);
                break;
            case AUTH:
                appendAuth((AuthMessage) mqttPacket, builder);
                break;
            // Types not listed above still produce a line, 'Received unknown message' or 'Sent
            // unknown message', rather than an error.
            default:
                builder.append("unknown message");
                break;
        }

        return builder.toString();
    }

    //<editor-fold desc="Append Methods">
    private void appendConnect(final @NotNull ConnectMessage connectMessage, @NotNull final StringBuilder builder) {
        // message type
        builder.append("CONNECT message (");
        // mqtt version
        builder.append("mqtt version: ").append(connectMessage.getProtocolVersion());
        // client identifier
        builder.append(", client identifier: ").append(connectMessage.getClientId());
        // clean start
        builder.append(", clean start: ").append(connectMessage.isCleanStart());
        // keep alive
        builder.append(", keep alive: ").append(connectMessage.getKeepAlive());
        // session expiry interval
        builder.append(", session expiry interval: ").append(connectMessage.getSessionExpiryInterval());
        // topic alias maximum
        builder.append(", topic alias maximum: ").append(connectMessage.getTopicAliasMaximum());
        // receive maximum
        builder.append(", receive maximum: ").append(connectMessage.getReceiveMaximum());
        // maximum packet size
        builder.append(", maximum packet size: ").append(connectMessage.getMaximumPacketSize());
        // request response information
        builder.append(", request response information: ").append(connectMessage.isRequestResponseInformation());
        // request problem information
        builder.append(", request problem information: ").append(connectMessage.isRequestProblemInformation());
        // auth method
        builder.append(", auth method: ").append(Optional.fromNullable(connectMessage.getAuthMethod()).or("none"));
        // auth data
        if (this.logAuthData && connectMessage.getAuthData() != null) {
            // Auth data is binary, so it is Base64 encoded; it is written only when logAuthData is
            // on and the packet actually carries data.
            builder.append(", auth data (base64): ").append(BaseEncoding.base64().encode(connectMessage.getAuthData()));
        }
        // username
        builder.append(", username: ").append(Optional.fromNullable(connectMessage.getUsername()).or("none"));
        // password
        appendPassword(connectMessage, builder);
        // user properties
        appendUserProperties(connectMessage.getProperties().getUserProperties(), builder);
        // will
        if (connectMessage.getWill() != null) {
            // The will section sits in its own parentheses inside the CONNECT parentheses.
            appendWill(connectMessage, builder);
        }
        builder.append(")");
    }

    /**
     * Checks run in priority order: a missing password prints 'none', then the hide flag masks any
     * password with eight asterisks whatever its length, then a printable ASCII password prints as
     * text, and anything else prints as lowercase hex with a ' (hex)' marker. For example,
     * password bytes 0x01 0xFF with hiding off give ', password (hex): 01ff'.
     */
    private void appendPassword(final @NotNull ConnectMessage connectMessage, @NotNull final StringBuilder builder) {
        String pass;
        boolean hex = false;
        // Presence is decided on the raw bytes, so the string form is consulted only once bytes
        // exist.
        if (connectMessage.getPasswordBytes() == null) {
            pass = "none";
        } else if (this.hidePasswords) {
            pass = "********";
        } else if (StringUtils.isAsciiPrintable(connectMessage.getPassword())) {
            pass = connectMessage.getPassword();
        } else {
            hex = true;
            // Hex.encodeHex returns a char array, and String.valueOf turns its contents into text.
            pass = String.valueOf(Hex.encodeHex(connectMessage.getPasswordBytes()));
        }
        // Only the label changes for hex output, so a reader can tell encoded output from a
        // password that merely looks like hex.
        builder.append(", password").append(hex ? " (hex)" : "").append(": ").append(pass);
    }

    private void appendWill(final @NotNull ConnectMessage connectMessage, @NotNull final StringBuilder builder) {
        // Reached only when the CONNECT has a will, so connectionData is non-null here.
        final ConnectionData connectionData = connectMessage.getWill();
        // will
        builder.append(", will: (");
        // topic
        builder.append("topic: ").append(connectionData.getTopic());
        // qos
        builder.append(", qos: ").append(connectionData.getQos().getValue());
        // retain
        builder.append(", retain: ").append(connectionData.isRetain());
        // delay interval, Long.MAX_VALUE means no delay is set
        if (connectionData.getDelayInterval() != Long.MAX_VALUE) {
            builder.append(", delay: ").append(connectionData.getDelayInterval());
        }
        // response topic
        appendResponseTopic(connectionData.getResponseTopic(), builder);
        // correlation data
        appendCorrelationData(connectionData.getCorrelationData(), builder);
        // content type
        appendContentType(connectionData.getContentType(), builder);
        // payload format indicator
        appendPayloadFormat(connectionData.getPayloadFormatIndicator(), builder);
        // message expiry interval
        appendMessageExpiry(connectionData.getMessageExpiryInterval(), builder);
        // user properties
        appendUserProperties(connectionData.getProperties().getUserProperties(), builder);
        // payload
        if (logPayloads) {
            // getPayload is encoded without a null check, so when payload logging is on a will
            // must carry a payload array, possibly an empty one.
            builder.append(", will message (base64): ").append(BaseEncoding.base64().encode(connectionData.getPayload()));
        }
        builder.append(")");
    }

    /**
     * Mandatory fields come first in a fixed order. Optional ones follow and appear only when they
     * are non-null or differ from their unset marker.
     */
    private void appendConnAck(final @NotNull ConnAckMessage connAckMessage, @NotNull final StringBuilder builder) {
        // message type
        builder.append("CONNACK message (");
        // session present
        builder.append("session present: ").append(connAckMessage.isSessionPresent());
        // retain available
        builder.append(", retain available: ").append(connAckMessage.isRetainAvailable());
        // shared subscription available
        builder.append(", shared subscriptions available: ").append(connAckMessage.isSharedSubscriptionAvailable());
        // subscription identifier available
        builder.append(", subscription identifier available: ").append(connAckMessage.isSubscriptionIdentifierAvailable());
        // wildcard subscription available
        builder.append(", wildcard subscriptions available: ").append(connAckMessage.isWildcardSubscriptionAvailable());
        // maximum packet size
        builder.append(", maximum packet size: ").append(connAckMessage.getMaximumPacketSize());
        // server receive maximum
        builder.append(", server receive maximum: ").append(connAckMessage.getServerReceiveMaximum());
        // topic alias maximum
        builder.append(", topic alias maximum: ").append(connAckMessage.getTopicAliasMaximum());
        // reason code
        builder.append(", reason code: ").append(connAckMessage.getReasonCode().getValue());
        // reason string
        if (connAckMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(connAckMessage.getReasonString());
        }
        // maximum qos
        if (connAckMessage.getMaximumQos() != null) {
            // Maximum QoS is appended through its toString, unlike the numeric getValue() used for
            // the other QoS values in this class.
            builder.append(", maximum QoS: ").append(connAckMessage.getMaximumQos());
        }
        // assigned client identifier
        if (connAckMessage.getAssignedClientIdentifier() != null) {
            builder.append(", assigned client identifier: ").append(connAckMessage.getAssignedClientIdentifier());
        }
        // session expiry interval, Long.MAX_VALUE means not set
        if (connAckMessage.getSessionExpiryInterval() != Long.MAX_VALUE) {
            builder.append(", session expiry interval: ").append(connAckMessage.getSessionExpiryInterval());
        }
        // server keep alive, -1 means not set
        if (connAckMessage.getServerKeepAlive() != -1) {
            // Because -1 is the unset marker, a server keep alive of 0 is still printed.
            builder.append(", server keep alive: ").append(connAckMessage.getServerKeepAlive());
        }
        if (connAckMessage.getServerReference() != null) {
            builder.append(", server reference: ").append(connAckMessage.getServerReference());
        }
        if (connAckMessage.getAuthMethod() != null) {
            builder.append(", auth method: ").append(connAckMessage.getAuthMethod());
        }
        if (this.logAuthData && connAckMessage.getAuthData() != null) {
            // Same rule as in CONNECT: Base64, and only when logAuthData is on and data is
            // present.
            builder.append(", auth data (base64): ").append(BaseEncoding.base64().encode(connAckMessage.getAuthData()));
        }
        // user properties
        appendUserProperties(connAckMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    private void appendPublish(final @NotNull PublishMessage publishMessage, @NotNull final StringBuilder builder) {
        // message type
        builder.append("PUBLISH message (");
        // In MQTT a QoS 0 publish carries no packet identifier, so the identifier is printed only
        // for QoS 1 and 2. The separator before the topic moves with it, so the text inside the
        // parentheses never starts with a comma.
        if (publishMessage.getQos() != Qos.AT_MOST_ONCE) {
            // packet identifier
            builder.append("packet identifier: ").append(publishMessage.getPacketIdentifier());
            // topic
            builder.append(", topic: ").append(publishMessage.getTopic());
        } else {
            // topic
            builder.append("topic: ").append(publishMessage.getTopic());
        }
        // qos
        builder.append(", QoS: ").append(publishMessage.getQos().getValue());
        // retain
        builder.append(", retain: ").append(publishMessage.isRetain());
        // duplicate delivery
        builder.append(", duplicate delivery: ").append(publishMessage.isDuplicate());
        // subscription identifiers
        final ImmutableIntArray intArray = publishMessage.getSubscriptionIdentifiers();

        // Each identifier is put in brackets and only the first gets the label: identifiers 1 and
        // 7 give ', subscription identifiers: [1], [7]', and an empty array adds nothing.
        for (int i = 0; i < intArray.length(); i++) {
            final int subscriptionId = intArray.get(i);

            if (i == 0) {
                builder.append(", subscription identifiers: ");
            } else {
                builder.append(", ");
            }
            builder.append("[").append(subscriptionId).append("]");
        }

        // response topic
        appendResponseTopic(publishMessage.getResponseTopic(), builder);
        // correlation data
        appendCorrelationData(publishMessage.getCorrelationData(), builder);
        // content type
        appendContentType(publishMessage.getContentType(), builder);
        // payload format indicator
        appendPayloadFormat(publishMessage.getPayloadFormatIndicator(), builder);
        // message expiry interval
        appendMessageExpiry(publishMessage.getMessageExpiryInterval(), builder);
        // user properties
        appendUserProperties(publishMessage.getProperties().getUserProperties(), builder);
        // payload
        if (this.logPayloads) {
            // The payload is written as Base64 so binary content stays on one log line, and it is
            // skipped entirely unless logPayloads is set.
            builder.append(", payload (base64): ").append(BaseEncoding.base64().encode(publishMessage.getPayload()));
        }
        builder.append(")");
    }

    /**
     * PUBACK, PUBREC, PUBREL and PUBCOMP are all written the same way: packet identifier, numeric
     * reason code, reason string only if present, then user properties.
     */
    private void appendPuback(final @NotNull PubAckMessage pubAckMessage, @NotNull final StringBuilder builder) {
        // message type
        builder.append("PUBACK message (");
        // packet identifier
        builder.append("packet identifier: ").append(pubAckMessage.getPacketIdentifier());
        // reason code
        builder.append(", reason code: ").append(pubAckMessage.getReasonCode().getValue());
        // reason string
        if (pubAckMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(pubAckMessage.getReasonString());
        }
        // properties
        appendUserProperties(pubAckMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    private void appendPubrec(final @NotNull Item pubRecMessage, @NotNull final StringBuilder builder) {
        // message type
        builder.append("PUBREC message (");
        // packet identifier
        builder.append("packet identifier: ").append(pubRecMessage.getPacketIdentifier());
        // reason code
        builder.append(", reason code: ").append(pubRecMessage.getReasonCode().getValue());
        // reason string
        if (pubRecMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(pubRecMessage.getReasonString());
        }
        // properties
        appendUserProperties(pubRecMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    private void appendPubrel(final @NotNull MessageWrapper pubRelMessage, @NotNull final StringBuilder builder) {
        // message type
        builder.append("PUBREL message (");
        // packet identifier
        builder.append("packet identifier: ").append(pubRelMessage.getPacketIdentifier());
        // reason code
        builder.append(", reason code: ").append(pubRelMessage.getReasonCode().getValue());
        // reason string
        if (pubRelMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(pubRelMessage.getReasonString());
        }
        // properties
        appendUserProperties(pubRelMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    private void appendPubcomp(final @NotNull PubCompMessage pubCompMessage, @NotNull final StringBuilder builder) {
        // message type
        builder.append("PUBCOMP message (");
        // packet identifier
        builder.append("packet identifier: ").append(pubCompMessage.getPacketIdentifier());
        // reason code
        builder.append(", reason code: ").append(pubCompMessage.getReasonCode().getValue());
        // reason string
        if (pubCompMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(pubCompMessage.getReasonString());
        }
        // properties
        appendUserProperties(pubCompMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    private void appendSubscribe(final @NotNull SubscribePacket subscribeMessage, @NotNull final StringBuilder builder) {
        builder.append("SUBSCRIBE message (");
        // packet identifier
        builder.append("packet identifier: ").append(subscribeMessage.getPacketIdentifier());
        // topics
        builder.append(", topics: ");
        // The label ', topics: ' is written even for an empty list, which then runs straight into
        // the subscription identifier text.
        final int size = subscribeMessage.getSubscriptions().size();
        for (int i = 0; i < size; i++) {
            final Subscription sub = subscribeMessage.getSubscriptions().get(i);
            if (i != 0) {
                builder.append(", ");
            }
            // Each subscription becomes one bracketed group, e.g. '[topic: a/b, QoS: 1, retain
            // handling: 0, no local: false, retain as published: false]', with groups separated by
            // ', '.
            builder.append("[topic: ").append(sub.getTopic());
            builder.append(", QoS: ").append(sub.getQos().getValue());
            builder.append(", retain handling: ").append(sub.getRetainHandling().getValue());
            builder.append(", no local: ").append(sub.getNoLocal());
            builder.append(", retain as published: ").append(sub.getRetainAsPublished()).append("]");
        }
        // The subscription identifier is printed unconditionally, with whatever value the packet
        // holds.
        builder.append(", subscription identifier: ").append(subscribeMessage.getSubscriptionIdentifier());
        // user properties
        appendUserProperties(subscribeMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    /**
     * SUBACK and UNSUBACK list their per-topic reason codes through appendReasonCodes, which takes
     * them as AbstractPacket.PacketBuilder instances.
     */
    private void appendSuback(final @NotNull SubAckMessage subAckMessage, @NotNull final StringBuilder builder) {
        builder.append("SUBACK message (");
        // packet identifier
        builder.append("packet identifier: ").append(subAckMessage.getPacketIdentifier());
        // reason code
        appendReasonCodes(subAckMessage, builder);
        // reason string
        if (subAckMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(subAckMessage.getReasonString());
        }
        // user properties
        appendUserProperties(subAckMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    private void appendUnsubscribe(final @NotNull UnsubscribePacket2 unsubscribeMessage, @NotNull final StringBuilder builder) {
        builder.append("UNSUBSCRIBE message (");
        // packet identifier
        builder.append("packet identifier: ").append(unsubscribeMessage.getPacketIdentifier());
        // topics
        builder.append(", topics: ");
        // Topics are printed in packet order, each in brackets, e.g. '[a/b], [c/#]'.
        final int size = unsubscribeMessage.getTopics().size();
        for (int i = 0; i < size; i++) {
            final String topic = unsubscribeMessage.getTopics().get(i);
            if (i != 0) {
                builder.append(", ");
            }
            builder.append("[").append(topic).append("]");
        }
        // user properties
        appendUserProperties(unsubscribeMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    private void appendUnsuback(final @NotNull UnsubackPacket2 unsubAckMessage, @NotNull final StringBuilder builder) {
        builder.append("UNSUBACK message (");
        // packet identifier
        builder.append("packet identifier: ").append(unsubAckMessage.getPacketIdentifier());
        // reason code
        appendReasonCodes(unsubAckMessage, builder);
        // reason string
        if (unsubAckMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(unsubAckMessage.getReasonString());
        }
        // user properties
        appendUserProperties(unsubAckMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    /**
     * Only the reason code is mandatory here. Session expiry, server reference and reason string
     * appear only when set.
     */
    private void appendDisconnect(final @NotNull DisconnectMessage disconnectMessage, @NotNull final StringBuilder builder) {
        builder.append("DISCONNECT message (");
        // reason code
        builder.append("reason code: ").append(disconnectMessage.getReasonCode().getValue());
        // session expiry interval, Long.MAX_VALUE means not set
        if (disconnectMessage.getSessionExpiryInterval() != Long.MAX_VALUE) {
            builder.append(", session expiry interval: ").append(disconnectMessage.getSessionExpiryInterval());
        }
        // server reference
        if (disconnectMessage.getServerReference() != null) {
            builder.append(", server reference: ").append(disconnectMessage.getServerReference());
        }
        // reason string
        if (disconnectMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(disconnectMessage.getReasonString());
        }
        // user properties
        appendUserProperties(disconnectMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    private void appendAuth(final @NotNull AuthMessage authMessage, @NotNull final StringBuilder builder) {
        builder.append("AUTH message (");
        // reason code
        builder.append("reason code: ").append(authMessage.getReasonCode().getValue());
        // auth method
        builder.append(", auth method: ").append(authMessage.getAuthMethod());
        // auth data
        if (this.logAuthData && authMessage.getAuthData() != null) {
            // AUTH follows the same auth-data rule as CONNECT and CONNACK: Base64, and only when
            // logAuthData is on and data is present.
            builder.append(", auth data (base64): ").append(BaseEncoding.base64().encode(authMessage.getAuthData()));
        }
        // reason string
        if (authMessage.getReasonString() != null) {
            builder.append(", reason string: ").append(authMessage.getReasonString());
        }
        // user properties
        appendUserProperties(authMessage.getProperties().getUserProperties(), builder);
        builder.append(")");
    }

    /**
     * Reason codes at or above 0x80 (128) are MQTT failure codes and are flagged, while lower
     * codes are successes. Codes 0, 1 and 135 give ', reason codes: [0], [1], [ failure: 135 ]'.
     * The label is written even when the list is empty.
     */
    private void appendReasonCodes(
            final @NotNull AbstractPacket.PacketBuilder<?> packetBuilder,
            @NotNull final StringBuilder builder) {

        builder.append(", reason codes: ");
        final int size = packetBuilder.getReasonCodes().size();
        for (int i = 0; i < size; i++) {
            final int code = packetBuilder.getReasonCodes().get(i).getValue();
            if (i != 0) {
                builder.append(", ");
            }
            if (code >= 0x80) {
                builder.append("[").append(" failure: ").append(code).append(" ]");
            } else {
                builder.append("[").append(code).append("]");
            }
        }
    }

    /**
     * This and the helpers below write nothing when their value is absent, which keeps the shared
     * field order while skipping unset properties.
     */
    private void appendCorrelationData(final byte[] correlationData, @NotNull StringBuilder builder) {
        if (correlationData != null) {
            builder.append(", correlation data (base64): ").append(BaseEncoding.base64().encode(correlationData));
        }
    }

    private void appendResponseTopic(final String responseTopic, @NotNull StringBuilder builder) {
        if (responseTopic != null) {
            builder.append(", response topic: ").append(responseTopic);
        }
    }

    private void appendMessageExpiry(final long messageExpiryInterval, @NotNull StringBuilder builder) {
        // 4294967296 marks an unset message expiry interval
        if (messageExpiryInterval != 4294967296L) {
            builder.append(", message expiry interval: ").append(messageExpiryInterval);
        }
    }

    private void appendContentType(final String contentType, @NotNull StringBuilder builder) {
        if (contentType != null) {
            builder.append(", content type: ").append(contentType);
        }
    }

    private void appendPayloadFormat(final PayloadFormatIndicator payloadFormat, @NotNull StringBuilder builder) {
        if (payloadFormat != null) {
            // name() prints the enum constant's identifier, not a numeric code.
            builder.append(", payload format indicator: ").append(payloadFormat.name());
        }
    }

    /**
     * The label is written only before the first property, so an empty list adds no text;
     * properties a=1 and b=2 give ', user properties: [name: a, value: 1], [name: b, value: 2]'.
     */
    private void appendUserProperties(final @NotNull ImmutableList<UserProperty> userProperties, @NotNull final StringBuilder builder) {
        for (int i = 0; i < userProperties.size(); i++) {
            final UserProperty property = userProperties.get(i);
            if (i == 0) {
                builder.append(", user properties: ");
            } else {
                builder.append(", ");
            }
            builder.append("[name: ").append(property.getName());
            builder.append(", value: ").append(property.getValue()).append("]");
        }
    }
    //</editor-fold>
}
