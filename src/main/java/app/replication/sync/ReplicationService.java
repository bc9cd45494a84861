/*
 * Declares two asynchronous operations, a full sync and a sync for a single topic, each reporting
 * completion through a Void future.
 */
package app.replication.sync;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ReplicationService {

    ListenableFuture<Void> sync();

    ListenableFuture<Void> syncTopic(@NotNull String topic);

}
