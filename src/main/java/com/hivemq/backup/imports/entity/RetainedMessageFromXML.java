/*
 * Holds one retained message as JAXB fills it from a backup file by field access, and turns the
 * stored text into usable values on read. The topic, content type, response topic and user
 * properties are decoded to text through Base64Text, and the payload and correlation data to
 * bytes. For optional numbers, some getters return null and others, as with qos and timestamp, a
 * primitive default, so callers such as RetainedMessageValidator can tell a missing element from a
 * zero. The version is not part of the element and is set by the caller after unmarshalling.
 */
package com.hivemq.backup.imports.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A retained-message element of a backup file. Payload, correlation data, content type and
 * response topic are Base64 encoded there, and so is the topic when topic-base64 is true.
 */
@XmlRootElement(name = "retained-message")
@XmlAccessorType(XmlAccessType.FIELD)
public class RetainedMessageFromXML {

    @XmlElement(name = "exported-at")
    private @Nullable Long exportedAt;

    @XmlElement(name = "topic-base64")
    private @Nullable Boolean topicBase64;

    @XmlElement(name = "topic")
    private @Nullable String topic;

    @XmlElement(name = "timestamp")
    private @Nullable Long timestamp;

    @XmlElement(name = "message")
    private @Nullable String message;

    @XmlElement(name = "qos")
    private @Nullable Integer qos;

    @XmlElement(name = "message-expiry-interval")
    private @Nullable Long messageExpiry;

    @XmlElement(name = "content-type")
    private @Nullable String contentType;

    @XmlElement(name = "response-topic")
    private @Nullable String responseTopic;

    @XmlElement(name = "correlation-data")
    private @Nullable String correlationData;

    @XmlElement(name = "payload-format-indicator")
    private @Nullable Integer payloadFormatIndicator;

    /**
     * Starts as an empty list, so the getter returns a list even when the file has no
     * user-properties element to read.
     */
    @XmlElementWrapper(name = "user-properties")
    @XmlElement(name = "user-property")
    private @NotNull List<UserPropertyFromXML> userProperties = new ArrayList<>();

    /**
     * Excluded from the XML mapping; it holds only what setHivemqVersion was given.
     */
    @XmlTransient
    private @Nullable String hivemqVersion;

    public @Nullable String getTopic() {
        // Decodes only when topic-base64 is present and true; a missing or false flag returns the
        // topic as stored, so "a/b" stays "a/b".
        return Boolean.TRUE.equals(topicBase64) ? Base64Text.text(topic) : topic;
    }

    public @Nullable Long getExportedAt() {
        return exportedAt;
    }

    /**
     * @return when the message was retained; 0 when the file does not say
     */
    public long getTimestamp() {
        return timestamp == null ? 0 : timestamp;
    }

    public byte @NotNull [] getMessageAsBytes() {
        final byte[] bytes = Base64Text.bytes(message);
        // When Base64Text.bytes gives null, an empty array is returned instead, so this result
        // cannot tell an absent payload from an empty one; hasMessage does that.
        return bytes == null ? new byte[0] : bytes;
    }

    public boolean hasMessage() {
        return message != null;
    }

    /**
     * Keeps null for a missing qos element; RetainedMessageValidator rejects that case, which
     * getQos would hide by returning 0.
     */
    public @Nullable Integer getQosOrNull() {
        return qos;
    }

    public int getQos() {
        return qos == null ? 0 : qos;
    }

    public @Nullable Long getMessageExpiry() {
        return messageExpiry;
    }

    public @Nullable String getContentTypeDecoded() {
        return Base64Text.text(contentType);
    }

    public @Nullable String getResponseTopicDecoded() {
        return Base64Text.text(responseTopic);
    }

    public byte @Nullable [] getCorrelationDataAsBytes() {
        return Base64Text.bytes(correlationData);
    }

    public @Nullable Integer getPayloadFormatIndicator() {
        return payloadFormatIndicator;
    }

    public @NotNull List<UserPropertyFromXML> getUserProperties() {
        return userProperties;
    }

    public @Nullable String getHivemqVersion() {
        return hivemqVersion;
    }

    public void setHivemqVersion(final @Nullable String hivemqVersion) {
        this.hivemqVersion = hivemqVersion;
    }
}
