/*
 * Holds the fields of an MQTT 5 AUTH packet unchanged and reports its packet type as AUTH.
 */
package auth;

import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * An MQTT 5 AUTH packet of the enhanced authentication exchange.
 */
public class AuthMessage implements MqttPacket {

    /**
     * The reason codes of an AUTH packet.
     */
    public enum ReasonCode {
        /**
         * The values are the reason code bytes that MQTT 5 defines for AUTH: 0x00 success, 0x18
         * (24) continue authentication, 0x19 (25) re-authenticate.
         */
        SUCCESS(0x00),
        CONTINUE_AUTHENTICATION(0x18),
        REAUTHENTICATE(0x19);

        private final int value;

        ReasonCode(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final @NotNull ReasonCode reasonCode;
    private final @NotNull String authMethod;
    private final byte @Nullable [] authData;
    private final @Nullable String reasonString;
    private final @NotNull UserProperties2 properties;

    public AuthMessage(
            final @NotNull ReasonCode reasonCode,
            final @NotNull String authMethod,
            final byte @Nullable [] authData,
            final @Nullable String reasonString,
            final @NotNull UserProperties2 properties) {
        this.reasonCode = reasonCode;
        this.authMethod = authMethod;
        // The array is stored as given and returned by getAuthData as the same array, so changes
        // to it by the caller show in the packet.
        this.authData = authData;
        this.reasonString = reasonString;
        this.properties = properties;
    }

    public @NotNull ReasonCode getReasonCode() {
        return reasonCode;
    }

    public @NotNull String getAuthMethod() {
        return authMethod;
    }

    public byte @Nullable [] getAuthData() {
        return authData;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    public @NotNull UserProperties2 getProperties() {
        return properties;
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.AUTH;
    }
}
