package codec;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The wire form of a reply that carries a body: the encoded ResponseMessage itself. A reply
 * without body is the encoded ResponseStatus alone; the receiver tells the two apart by the
 * decoded type.
 */
public final class ResponseEnvelope {

    private ResponseEnvelope() {
    }

    public static byte @NotNull [] wrap(final byte @NotNull [] encodedResponseMessage) {
        return encodedResponseMessage;
    }
}
