package cluster.sharedsubscription;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

/**
 * Reads the shared subscriptions of one bucket with the number of messages queued for each.
 */
public interface SharedSubscriptionSource {

    @NotNull ListenableFuture<Set<SharedSubscriptionKey>> fetchBucket(int bucket);
}
