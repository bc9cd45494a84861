/*
 * Final-field Jackson model of one MQTT client: its connection and session flags, queue size, and
 * optional nested records for limits, connection details, proxy protocol data, TLS and the client
 * certificate. Every type is built through a PROPERTIES-mode creator, so JSON keys bind to
 * constructor parameters by name, and the annotated fields write the same names back out.
 * ClientInfo holds Restrictions and Connection. Connection holds ProxyInformation and
 * TlsInformation. ProxyInformation holds a TlvList of Tlv entries, and TlsInformation holds
 * CertificateInformation. On input, an absent nullable branch arrives as null, not as an empty
 * object. The Schema annotations supply the OpenAPI description of each field.
 */
package app.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.serializer.DateTimeConverter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Top-level client record, which ClientResponse carries under its client key.
 */
public class ClientInfo {

    @JsonProperty("id")
    @Schema(description = "The MQTT client identifier")
    private final @NotNull String id;

    /**
     * Primitive boolean, so with Jackson's default settings a missing connected key binds as
     * false, never null.
     */
    @JsonProperty("connected")
    @Schema(description = "If this client is connected")
    private final boolean connected;

    /**
     * Boxed Long, so null (no value supplied) stays distinct from an interval of zero.
     */
    @JsonProperty("sessionExpiryInterval")
    @Schema(description = "The session expiry interval", nullable = true)
    private final @Nullable Long sessionExpiryInterval;

    /**
     * The Java value is a nullable Long, but the schema presents it as a date-time string;
     * DateTimeConverter's serializer and deserializer convert in both directions.
     */
    @JsonProperty("connectedAt")
    @JsonSerialize(using = DateTimeConverter.DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeConverter.DateTimeDeserializer.class)
    @Schema(type = "string", format = "date-time", description = "Time the client connection was established", nullable = true)
    private final @Nullable Long connectedAt;

    /**
     * Primitive long, so it is never null; a missing key binds as 0 under Jackson's defaults.
     */
    @JsonProperty("messageQueueSize")
    @Schema(description = "The current message queue size for this client")
    private final long messageQueueSize;

    @JsonProperty("willPresent")
    @Schema(description = "If a will is present for this client")
    private final boolean willPresent;

    /**
     * Null when no restriction data is supplied; individual limits inside Restrictions may also be
     * null on their own.
     */
    @JsonProperty("restrictions")
    @Schema(description = "The restrictions that are in effect for this client", nullable = true)
    private final @Nullable Restrictions restrictions;

    @JsonProperty("connection")
    @Schema(description = "Information about the clients connection", nullable = true)
    private final @Nullable Connection connection;


    /**
     * Stores every argument as given, with no checks. The NotNull and Nullable markers document
     * expectations only, so JSON without an id yields a null id, and nested objects are kept by
     * reference.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public ClientInfo(final @JsonProperty(value = "id") @NotNull String id,
                      final @JsonProperty(value = "connected") boolean connected,
                      final @JsonProperty(value = "sessionExpiryInterval") @Nullable Long sessionExpiryInterval,
                      final @JsonProperty(value = "connectedAt") @Nullable Long connectedAt,
                      final @JsonProperty(value = "messageQueueSize") long messageQueueSize,
                      final @JsonProperty(value = "willPresent") boolean willPresent,
                      final @JsonProperty(value = "restrictions") @Nullable Restrictions restrictions,
                      final @JsonProperty(value = "connection") @Nullable Connection connection) {
        this.id = id;
        this.connected = connected;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.connectedAt = connectedAt;
        this.messageQueueSize = messageQueueSize;
        this.willPresent = willPresent;
        this.restrictions = restrictions;
        this.connection = connection;
    }

    public @NotNull String getId() {
        return id;
    }

    public boolean isConnected() {
        return connected;
    }

    public @Nullable Long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public @Nullable Long getConnectedAt() {
        return connectedAt;
    }

    public long getMessageQueueSize() {
        return messageQueueSize;
    }

    public boolean isWillPresent() {
        return willPresent;
    }

    public @Nullable Restrictions getRestrictions() {
        return restrictions;
    }

    public @Nullable Connection getConnection() {
        return connection;
    }

    /**
     * Per-client limits. Each of the three values is nullable, so any subset may be present.
     */
    public static class Restrictions {

        @JsonProperty("maxMessageSize")
        @Schema(description = "maximum MQTT message size", nullable = true)
        private final @Nullable Long maxMessageSize;

        @JsonProperty("maxQueueSize")
        @Schema(description = "maximum queue size", nullable = true)
        private final @Nullable Long maxQueueSize;

        /**
         * Kept as a plain string rather than an enum, so Jackson accepts any text here without
         * validating it.
         */
        @JsonProperty("queuedMessageStrategy")
        @Schema(description = "The queue strategy if the queue is full", nullable = true)
        private final @Nullable String queuedMessageStrategy;

        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        public Restrictions(
                final @JsonProperty(value = "maxMessageSize") @Nullable Long maxMessageSize,
                final @JsonProperty(value = "maxQueueSize") @Nullable Long maxQueueSize,
                final @JsonProperty(value = "queuedMessageStrategy") @Nullable String queuedMessageStrategy
        ) {
            this.maxMessageSize = maxMessageSize;
            this.maxQueueSize = maxQueueSize;
            this.queuedMessageStrategy = queuedMessageStrategy;
        }

        public @Nullable Long getMaxMessageSize() {
            return maxMessageSize;
        }

        public @Nullable Long getMaxQueueSize() {
            return maxQueueSize;
        }

        public @Nullable String getQueuedMessageStrategy() {
            return queuedMessageStrategy;
        }
    }

    /**
     * Details of the client's network connection and CONNECT data. mqttVersion,
     * connectedListenerId and connectedNodeId are marked NotNull, while the rest may be absent.
     */
    public static class Connection {

        /**
         * Eight asterisk characters.
         */
        public static final String MASKED = "********";
        /**
         * Encoded once when the class initializes; it is 8 bytes long because each asterisk takes
         * one byte in UTF-8.
         */
        public static final byte[] MASKED_BYTES = MASKED.getBytes(StandardCharsets.UTF_8);

        /**
         * Boxed Integer measured in seconds, so a missing keep alive stays null instead of
         * becoming 0.
         */
        @JsonProperty("keepAlive")
        @Schema(description = "Connection Keep Alive in seconds", nullable = true)
        private final @Nullable Integer keepAlive;

        @JsonProperty("mqttVersion")
        @Schema(description = "MQTT version of the client")
        private final @NotNull String mqttVersion;

        @JsonProperty("connectedListenerId")
        @Schema(description = "Id of the HiveMQ listener the client is connected to")
        private final @NotNull String connectedListenerId;

        @JsonProperty("connectedNodeId")
        @Schema(description = "Id of the HiveMQ node the client is connected to")
        private final @NotNull String connectedNodeId;

        @JsonProperty("username")
        @Schema(description = "Username", nullable = true)
        private final @Nullable String username;

        @JsonProperty("password")
        @Schema(description = "Password", nullable = true, type = "string", format = "byte")
        private final byte @Nullable [] password;

        /**
         * Primitive, so it defaults to false when the key is missing.
         */
        @JsonProperty("cleanStart")
        @Schema(description = "Clean start flag")
        private final boolean cleanStart;

        /**
         * The client address as this record sees it, separate from ProxyInformation.sourceIp,
         * which is the address reported by the proxy.
         */
        @JsonProperty("sourceIp")
        @Schema(description = "The client's IP", nullable = true)
        private final @Nullable String sourceIp;

        @JsonProperty("proxyInformation")
        @Schema(description = "Proxy Protocol information", nullable = true)
        private final @Nullable ProxyInformation proxyInformation;

        @JsonProperty("tlsInformation")
        @Schema(description = "TLS information", nullable = true)
        private final @Nullable TlsInformation tlsInformation;

        /**
         * Assigns all ten values unchanged. The password array is stored by reference, not copied.
         */
        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        public Connection(
                final @JsonProperty(value = "keepAlive") @Nullable Integer keepAlive,
                final @JsonProperty(value = "mqttVersion") @NotNull String mqttVersion,
                final @JsonProperty(value = "connectedListenerId") @NotNull String connectedListenerId,
                final @JsonProperty(value = "connectedNodeId") @NotNull String connectedNodeId,
                final @JsonProperty(value = "username") @Nullable String username,
                final @JsonProperty(value = "password") byte @Nullable [] password,
                final @JsonProperty(value = "cleanStart") boolean cleanStart,
                final @JsonProperty(value = "sourceIp") @Nullable String sourceIp,
                final @JsonProperty(value = "proxyInformation") @Nullable ProxyInformation proxyInformation,
                final @JsonProperty(value = "tlsInformation") @Nullable TlsInformation tlsInformation
        ) {
            this.keepAlive = keepAlive;
            this.mqttVersion = mqttVersion;
            this.connectedListenerId = connectedListenerId;
            this.connectedNodeId = connectedNodeId;
            this.username = username;
            this.password = password;
            this.cleanStart = cleanStart;
            this.sourceIp = sourceIp;
            this.proxyInformation = proxyInformation;
            this.tlsInformation = tlsInformation;
        }

        public @Nullable Integer getKeepAlive() {
            return keepAlive;
        }

        public @NotNull String getMqttVersion() {
            return mqttVersion;
        }

        public @NotNull String getConnectedListenerId() {
            return connectedListenerId;
        }

        public @NotNull String getConnectedNodeId() {
            return connectedNodeId;
        }

        public @Nullable String getUsername() {
            return username;
        }

        public byte @Nullable [] getPassword() {
            return password;
        }

        public boolean isCleanStart() {
            return cleanStart;
        }

        public @Nullable String getSourceIp() {
            return sourceIp;
        }

        public @Nullable ProxyInformation getProxyInformation() {
            return proxyInformation;
        }

        public @Nullable TlsInformation getTlsInformation() {
            return tlsInformation;
        }
    }

    /**
     * Addresses and ports carried in Proxy Protocol data. The ports are boxed Integers marked
     * NotNull, but Jackson still binds a missing port key as null.
     */
    public static class ProxyInformation {

        @JsonProperty("sourceIp")
        @Schema(description = "The client's IP as seen by the proxy")
        private final @NotNull String sourceIp;

        @JsonProperty("sourcePort")
        @Schema(description = "The client's Port as seen by the proxy")
        private final @NotNull Integer sourcePort;

        @JsonProperty("destinationIp")
        @Schema(description = "The client's destination IP as seen by the proxy")
        private final @NotNull String destinationIp;

        @JsonProperty("destinationPort")
        @Schema(description = "The client's destination port as seen by the proxy")
        private final @NotNull Integer destinationPort;

        /**
         * Null when no TLV list is supplied; otherwise it holds a TlvList, which appears in JSON
         * as a plain array.
         */
        @JsonProperty("tlvs")
        @Schema(description = "Additional TLV fields contained in the proxy protocol information", nullable = true)
        private final @Nullable TlvList tlvs;

        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        public ProxyInformation(
                final @JsonProperty(value = "sourceIp") @NotNull String sourceIp,
                final @JsonProperty(value = "sourcePort") @NotNull Integer sourcePort,
                final @JsonProperty(value = "destinationIp") @NotNull String destinationIp,
                final @JsonProperty(value = "destinationPort") @NotNull Integer destinationPort,
                final @JsonProperty(value = "tlvs") @Nullable TlvList tlvs
        ) {
            this.sourceIp = sourceIp;
            this.sourcePort = sourcePort;
            this.destinationIp = destinationIp;
            this.destinationPort = destinationPort;
            this.tlvs = tlvs;
        }

        public @NotNull String getSourceIp() {
            return sourceIp;
        }

        public @NotNull Integer getSourcePort() {
            return sourcePort;
        }

        public @NotNull String getDestinationIp() {
            return destinationIp;
        }

        public @NotNull Integer getDestinationPort() {
            return destinationPort;
        }

        public @Nullable TlvList getTlvs() {
            return tlvs;
        }
    }

    public static class TlvList {

        private final @NotNull List<Tlv> tlvs;

        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public TlvList(final @NotNull List<Tlv> tlvs) {
            this.tlvs = tlvs;
        }

        @JsonValue
        public @NotNull List<Tlv> getTlvs() {
            return tlvs;
        }
    }

    /**
     * One TLV entry, written as an object with string key and value members.
     */
    public static class Tlv {

        @JsonProperty("key")
        @Schema(description = "TLV Key")
        private final @NotNull String key;

        @JsonProperty("value")
        @Schema(description = "TLV value")
        private final @NotNull String value;

        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        public Tlv(
                final @JsonProperty(value = "key") @NotNull String key,
                final @JsonProperty(value = "value") @NotNull String value
        ) {
            this.key = key;
            this.value = value;
        }

        public @NotNull String getKey() {
            return key;
        }

        public @NotNull String getValue() {
            return value;
        }
    }

    /**
     * Negotiated TLS parameters. cipherSuite and tlsVersion are marked NotNull, and the client
     * certificate details are optional.
     */
    public static class TlsInformation {

        @JsonProperty("cipherSuite")
        @Schema(description = "The used cipher suite")
        private final @NotNull String cipherSuite;

        @JsonProperty("tlsVersion")
        @Schema(description = "The used TLS version")
        private final @NotNull String tlsVersion;

        /**
         * Null when no client certificate details are supplied.
         */
        @JsonProperty("certificateInformation")
        @Schema(description = "The client certificate sent by the client", nullable = true)
        private final @Nullable CertificateInformation certificateInformation;

        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        public TlsInformation(
                final @JsonProperty(value = "cipherSuite") @NotNull String cipherSuite,
                final @JsonProperty(value = "tlsVersion") @NotNull String tlsVersion,
                final @JsonProperty(value = "certificateInformation") @Nullable CertificateInformation certificateInformation
        ) {
            this.cipherSuite = cipherSuite;
            this.tlsVersion = tlsVersion;
            this.certificateInformation = certificateInformation;
        }

        public @NotNull String getCipherSuite() {
            return cipherSuite;
        }

        public @NotNull String getTlsVersion() {
            return tlsVersion;
        }

        public @Nullable CertificateInformation getCertificateInformation() {
            return certificateInformation;
        }
    }

    /**
     * Fields from the client certificate. All text fields are nullable, but the two validity times
     * are primitives.
     */
    public static class CertificateInformation {

        @JsonProperty("commonName")
        @Schema(description = "Common name", nullable = true)
        private final @Nullable String commonName;

        @JsonProperty("organization")
        @Schema(description = "Organization", nullable = true)
        private final @Nullable String organization;

        @JsonProperty("organizationalUnit")
        @Schema(description = "Organizational unit", nullable = true)
        private final @Nullable String organizationalUnit;

        @JsonProperty("serial")
        @Schema(description = "The certificates serial", nullable = true)
        private final @Nullable String serial;

        /**
         * Primitive long, unlike ClientInfo.connectedAt. It is never null, and a missing key binds
         * as 0 before DateTimeConverter formats it.
         */
        @JsonProperty("validFrom")
        @JsonSerialize(using = DateTimeConverter.DateTimeSerializer.class)
        @JsonDeserialize(using = DateTimeConverter.DateTimeDeserializer.class)
        @Schema(type = "string", format = "date-time", description = "Valid from date")
        private final long validFrom;

        /**
         * Same handling as validFrom: a primitive long converted by DateTimeConverter, and 0 when
         * the key is absent.
         */
        @JsonProperty("validUntil")
        @JsonSerialize(using = DateTimeConverter.DateTimeSerializer.class)
        @JsonDeserialize(using = DateTimeConverter.DateTimeDeserializer.class)
        @Schema(type = "string", format = "date-time", description = "Valid until date")
        private final long validUntil;

        @JsonProperty("country")
        @Schema(description = "Country", nullable = true)
        private final @Nullable String country;

        @JsonProperty("state")
        @Schema(description = "State", nullable = true)
        private final @Nullable String state;

        /**
         * The certificate version, kept as a string rather than a number.
         */
        @JsonProperty("version")
        @Schema(description = "Certificate version", nullable = true)
        private final @Nullable String version;

        /**
         * Stores all nine values unchanged, with no check that validFrom comes before validUntil.
         */
        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        public CertificateInformation(
                final @JsonProperty(value = "commonName") @Nullable String commonName,
                final @JsonProperty(value = "organization") @Nullable String organization,
                final @JsonProperty(value = "organizationalUnit") @Nullable String organizationalUnit,
                final @JsonProperty(value = "serial") @Nullable String serial,
                final @JsonProperty(value = "validFrom") long validFrom,
                final @JsonProperty(value = "validUntil") long validUntil,
                final @JsonProperty(value = "country") @Nullable String country,
                final @JsonProperty(value = "state") @Nullable String state,
                final @JsonProperty(value = "version") @Nullable String version
        ) {
            this.commonName = commonName;
            this.organization = organization;
            this.organizationalUnit = organizationalUnit;
            this.serial = serial;
            this.validFrom = validFrom;
            this.validUntil = validUntil;
            this.country = country;
            this.state = state;
            this.version = version;
        }

        public @Nullable String getCommonName() {
            return commonName;
        }

        public @Nullable String getOrganization() {
            return organization;
        }

        public @Nullable String getOrganizationalUnit() {
            return organizationalUnit;
        }

        public @Nullable String getSerial() {
            return serial;
        }

        public long getValidFrom() {
            return validFrom;
        }

        public long getValidUntil() {
            return validUntil;
        }

        public @Nullable String getCountry() {
            return country;
        }

        public @Nullable String getState() {
            return state;
        }

        public @Nullable String getVersion() {
            return version;
        }
    }
}
