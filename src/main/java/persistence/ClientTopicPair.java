/*
 * Pairs a client id with one topic string; ClientSnapshot keeps a list of these, and with no
 * equals or hashCode two pairs compare by identity.
 */
package persistence;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClientTopicPair {

    private final @NotNull String clientId;
    private final @NotNull String topic;

    public ClientTopicPair(final @NotNull String clientId, final @NotNull String topic) {
        this.clientId = clientId;
        this.topic = topic;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull String getTopic() {
        return topic;
    }
}
