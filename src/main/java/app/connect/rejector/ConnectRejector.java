package app.connect.rejector;

import app.mqtt.base.UserProperties2;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import connack.ConnAckMessage;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import reasoncodes.ConnectFailureReason;

import javax.inject.Singleton;

/**
 * Refuses a CONNECT: logs why, sends a CONNACK with the reason code and reason string and closes
 * the client's channel once the CONNACK is written.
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
        // The CONNACK properties other than the reason are the MQTT 5 values of an absent property.
        channel.writeAndFlush(new ConnAckMessage(ConnAckMessage.ReasonCode.valueOf(reason.name()), false,
                ConnAckMessage.SESSION_EXPIRY_NOT_SET, ConnAckMessage.KEEP_ALIVE_NOT_SET, null, null, null,
                65535, 0, 268435460L, null, true, true, true, true, null, reasonString, UserProperties2.EMPTY))
                .addListener(ChannelFutureListener.CLOSE);
    }
}
