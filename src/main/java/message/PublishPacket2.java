package message;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;

/**
 * A publish as a client queue keeps it: a copy of the message it was made from.
 */
public class PublishPacket2 extends PublishMessage {

    public PublishPacket2(final @NotNull PublishMessage message) {
        super(message);
    }
}
