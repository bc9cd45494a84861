package protocol;

import clientqueue.ResultList;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import message.Message2;

/**
 * Replies in the form that nodes before 4.2.1 read: they ask for inflight messages with the bare
 * InflightMessagesRequest and expect the messages as a {@link ResultList}, not as an IdList.
 */
public final class ProtocolMessage {

    private ProtocolMessage() {
    }

    public static @NotNull ResultList fromList(final @NotNull ImmutableList<? extends Message2> messages) {
        return new ResultList(messages);
    }
}
