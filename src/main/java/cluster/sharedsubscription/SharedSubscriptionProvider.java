package cluster.sharedsubscription;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Looks up one shared subscription across the cluster.
 */
public interface SharedSubscriptionProvider {

    @NotNull ListenableFuture<SharedSubscriptionInfo> findSharedSubscription(@NotNull String topic);
}
