/*
 * Immutable holder for a client's disconnect reason code, reason string and user properties, any
 * of which may be null. The user properties are turned into a UserPropertiesHolder from their list
 * form at construction, so the getters never touch the passed object.
 */
package event.registry;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;

import properties.UserPropertiesHolder;

import app.mqtt.base.UserProperties2;

public class ClientDisconnectedInfo {

    @Nullable
    private final DisconnectedReasonCode reasonCode;
    @Nullable
    private final String reasonString;
    @Nullable
    private final UserPropertiesHolder userProperties;

    public ClientDisconnectedInfo(
            final @Nullable DisconnectedReasonCode reasonCode,
            final @Nullable String reasonString,
            final @Nullable UserProperties2 userProperties) {

        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        // A null argument stays null rather than becoming an empty holder.
        this.userProperties = (userProperties == null) ? null : UserPropertiesHolder.of(userProperties.asList());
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
