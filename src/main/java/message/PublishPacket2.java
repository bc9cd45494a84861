package message;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.executors2.PublishPacket;
import publish.PublishMessage;

/**
 * A publish as a client queue keeps it: the PUBLISH packet form of the message it was made from,
 * stored through the packet codec.
 */
public class PublishPacket2 extends PublishPacket {

    public PublishPacket2(final @NotNull PublishMessage message) {
        super(message);
    }
}
