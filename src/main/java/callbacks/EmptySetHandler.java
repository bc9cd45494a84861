/*
 * Completes a shared-subscription bucket request with an empty SubscriptionKeySet instead of
 * retrying. Each handle call wraps a newly created empty HashSet, so each result gets its own set.
 */
package callbacks;

import com.google.common.collect.Sets;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import callback.FutureResponseCallback;
import request.RequestExecution;
import cluster.sharedsubscription.SubscriptionKeySet;
import subscription.SharedSubscriptionInformationBucketRequest;

public class EmptySetHandler extends FutureResponseCallback<SubscriptionKeySet, SharedSubscriptionInformationBucketRequest> {

    @Override
    public void handle(final @NotNull RequestExecution<SubscriptionKeySet, SharedSubscriptionInformationBucketRequest> execution) {
        this.resultFuture.set(new SubscriptionKeySet(Sets.newHashSet()));
    }
}
