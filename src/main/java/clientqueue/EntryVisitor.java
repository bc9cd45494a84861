package clientqueue;

import clientqueue.QueueKeys.TopicKey;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.PublishMessage;

/**
 * Told of each queued publish that a queue operation drops on its way (expired), with the queue,
 * the entry's packet id (0 for entries in memory) and the publish.
 */
public interface EntryVisitor {

    void accept(@NotNull TopicKey queueKey, long packetId, @NotNull PublishMessage publish);
}
