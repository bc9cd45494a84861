/*
 * Immutable holder for disconnect details plus a flag for a server-started disconnect. Unlike the
 * other disconnect holders here, it stores the given UserProperties object as is instead of
 * converting it into a holder. The caller and this object therefore share that instance.
 */
package event.registry;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;
import properties.UserProperties;

public class ServerDisconnectedInfo {


    @Nullable
    private final DisconnectedReasonCode reasonCode;
    @Nullable
    private final String reasonString;
    @Nullable
    private final UserProperties userProperties;

    /**
     * Stored as given by the caller; no other field depends on it.
     */
    private final boolean serverInitiated;

    public ServerDisconnectedInfo(
            final @Nullable DisconnectedReasonCode reasonCode,
            final @Nullable String reasonString,
            final @Nullable UserProperties userProperties,
            final boolean serverInitiated) {

        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        this.userProperties = userProperties;
        this.serverInitiated = serverInitiated;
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
    public UserProperties getUserProperties() {
        return this.userProperties;
    }

    public boolean isServerInitiated() {
        return this.serverInitiated;
    }
}
