/*
 * Immutable summary of a DISCONNECT's reason code, reason string and user properties, built either
 * from separate values or from a DisconnectMessage. A null message leaves all three fields null. A
 * non-null message has its reason code converted, and its user property list turned into a holder,
 * instead of being left null.
 */
package event.registry;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;

import properties.UserPropertiesHolder;

import disconnect.DisconnectMessage;

import app.mqtt.base.UserProperties2;

public class DisconnectPacketInfo {

    @Nullable
    private final DisconnectedReasonCode reasonCode;
    @Nullable
    private final String reasonString;
    @Nullable
    private final UserPropertiesHolder userProperties;

    public DisconnectPacketInfo(
            final @Nullable DisconnectedReasonCode reasonCode,
            final @Nullable String reasonString,
            final @Nullable UserProperties2 userProperties) {

        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        // Null user properties stay null rather than becoming an empty holder.
        this.userProperties = (userProperties == null) ? null : UserPropertiesHolder.of(userProperties.asList());
    }

    public DisconnectPacketInfo(final @Nullable DisconnectMessage disconnectMessage) {
        if (disconnectMessage != null) {
            // Converts the message's own reason code type to the SDK's DisconnectedReasonCode.
            this.reasonCode = disconnectMessage.getReasonCode().toDisconnectedReasonCode();
            this.reasonString = disconnectMessage.getReasonString();
            this.userProperties = UserPropertiesHolder.of(disconnectMessage.getUserProperties().asList());
        } else {
            this.reasonCode = null;
            this.reasonString = null;
            this.userProperties = null;
        }
    }

    @Nullable
    public DisconnectedReasonCode getReasonCode() {
        return this.reasonCode;
    }

    @Nullable
    public String getReasonString() {
        return this.reasonString;
    }

    @Nullable
    public UserPropertiesHolder getUserProperties() {
        return this.userProperties;
    }
}
