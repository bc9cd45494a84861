package message;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import format.PayloadFormatIndicator;
import origin.Origin;
import properties.UserProperties;
import qos.Qos;
import retained2.TelmeLin;

/**
 * A retained message as the stored-message codec reads it back. The codec stores neither the
 * content type nor the origin; "NOT_SET" stands for the missing content type.
 */
public class Metadata extends TelmeLin {

    public Metadata(final byte @Nullable [] payload,
                    final @NotNull Qos qos,
                    final @NotNull String messageText,
                    final long expiryInterval,
                    final @NotNull UserProperties userProperties,
                    final @NotNull String topic,
                    final @Nullable String responseTopic,
                    final byte @Nullable [] correlationData,
                    final @Nullable PayloadFormatIndicator payloadFormatIndicator,
                    final @NotNull Origin extras) {
        super(payload, qos, messageText, expiryInterval, userProperties, responseTopic, topic, correlationData,
                payloadFormatIndicator, extras);
    }

    /**
     * The message as a request of the 4.4 format hands it on: a retained message of a topic is
     * copied with its topic and expiry, so the request's own message stays untouched.
     */
    public static @NotNull RetainedMessage of(final @NotNull RetainedMessage message) {
        if (message instanceof TelmeLin) {
            final TelmeLin retained = (TelmeLin) message;
            return new TelmeLin(retained.getTopic(), retained, retained.getMessageExpiryInterval());
        }
        return message;
    }
}
