/*
 * Asks for a shared removal on one client by topic. The constructor takes clientId then topic,
 * both strings, so a swapped pair compiles and the request would then be named by the topic.
 */
package replication.queue;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueSharedRemoveRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    @NotNull
    private final String topic;

    public QueueSharedRemoveRequest(@NotNull final String clientId, @NotNull final String topic) {
        this.clientId = clientId;
        this.topic = topic;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueSharedRemoveRequest";
    }
}
