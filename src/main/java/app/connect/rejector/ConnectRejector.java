package app.connect.rejector;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import reasoncodes.ConnectFailureReason;

import javax.inject.Singleton;

/**
 * Refuses a CONNECT: logs why and closes the client's channel.
 */
@Singleton
public class ConnectRejector {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ConnectRejector.class);

    /**
     * @param clientId     the client id, null when not known yet
     * @param logMessage   what is logged
     * @param reason       the reason code for the CONNACK
     * @param reasonString the reason string for the CONNACK
     */
    public void reject(
            final @NotNull Channel channel,
            final @Nullable String clientId,
            final @NotNull String logMessage,
            final @NotNull ConnectFailureReason reason,
            final @NotNull String reasonString) {
        LOG.debug("Refusing the connect of client {} from {}: {} ({}: {})",
                clientId == null ? "UNKNOWN" : clientId, channel.remoteAddress(), logMessage, reason, reasonString);
        channel.close();
    }
}
