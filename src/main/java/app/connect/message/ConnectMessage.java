/*
 * Holds the fields of one decoded MQTT CONNECT in final fields. The constructor stores each
 * argument exactly as given, with no checks or defaults, and the getters hand the values back. The
 * auth data and password arrays are kept and returned as the same array objects, so a caller that
 * changes one changes this message. getPassword is the only derived value: it decodes the password
 * bytes as UTF-8.
 */
package app.connect.message;

import app.mqtt.MqttPacket;
import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import connection.ConnectionData;
import properties.UserPropertiesHolder;

import java.nio.charset.StandardCharsets;

/**
 * A decoded MQTT CONNECT.
 */
public class ConnectMessage implements MqttPacket {

    /**
     * Kept as passed; nothing here limits it to known protocol versions.
     */
    private final int protocolVersion;
    private final @NotNull String clientId;
    private final boolean cleanStart;
    private final int keepAlive;
    /**
     * A long, because the MQTT 5 session expiry interval is an unsigned 32-bit number of seconds
     * and does not fit in an int.
     */
    private final long sessionExpiryInterval;
    private final int topicAliasMaximum;
    private final int receiveMaximum;
    /**
     * A long for the same reason: the maximum packet size is an unsigned 32-bit number in MQTT 5.
     */
    private final long maximumPacketSize;
    private final boolean requestResponseInformation;
    private final boolean requestProblemInformation;
    /**
     * The auth fields, username, password and will may each be null, so callers must check them
     * before use.
     */
    private final @Nullable String authMethod;
    private final @Nullable byte[] authData;
    private final @Nullable String username;
    private final @Nullable byte[] passwordBytes;
    private final @Nullable ConnectionData will;
    private final @NotNull UserPropertiesHolder properties;

    public ConnectMessage(
            final int protocolVersion,
            final @NotNull String clientId,
            final boolean cleanStart,
            final int keepAlive,
            final long sessionExpiryInterval,
            final int topicAliasMaximum,
            final int receiveMaximum,
            final long maximumPacketSize,
            final boolean requestResponseInformation,
            final boolean requestProblemInformation,
            final @Nullable String authMethod,
            final @Nullable byte[] authData,
            final @Nullable String username,
            final @Nullable byte[] passwordBytes,
            final @Nullable ConnectionData will,
            final @NotNull UserPropertiesHolder properties) {
        this.protocolVersion = protocolVersion;
        this.clientId = clientId;
        this.cleanStart = cleanStart;
        this.keepAlive = keepAlive;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.topicAliasMaximum = topicAliasMaximum;
        this.receiveMaximum = receiveMaximum;
        this.maximumPacketSize = maximumPacketSize;
        this.requestResponseInformation = requestResponseInformation;
        this.requestProblemInformation = requestProblemInformation;
        this.authMethod = authMethod;
        this.authData = authData;
        this.username = username;
        this.passwordBytes = passwordBytes;
        this.will = will;
        this.properties = properties;
    }

    @Override
    public @NotNull PacketType getPacketType() {
        // Fixed to CONNECT whatever the fields hold, so code that switches on the packet type can
        // treat this as a connect.
        return PacketType.CONNECT;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public int getTopicAliasMaximum() {
        return topicAliasMaximum;
    }

    public int getReceiveMaximum() {
        return receiveMaximum;
    }

    public long getMaximumPacketSize() {
        return maximumPacketSize;
    }

    public boolean isRequestResponseInformation() {
        return requestResponseInformation;
    }

    public boolean isRequestProblemInformation() {
        return requestProblemInformation;
    }

    public @Nullable String getAuthMethod() {
        return authMethod;
    }

    public @Nullable byte[] getAuthData() {
        return authData;
    }

    public @Nullable String getUsername() {
        return username;
    }

    public @Nullable byte[] getPasswordBytes() {
        return passwordBytes;
    }

    /** The password as UTF-8 text, null when none was sent. */
    public @Nullable String getPassword() {
        // Decodes afresh on each call. Bytes that are not valid UTF-8 become replacement
        // characters instead of raising an error.
        return passwordBytes == null ? null : new String(passwordBytes, StandardCharsets.UTF_8);
    }

    public @Nullable ConnectionData getWill() {
        return will;
    }

    public @NotNull UserPropertiesHolder getProperties() {
        return properties;
    }
}
