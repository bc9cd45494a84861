package topicbatch;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import matcher.StringMatcher;
import tree.NamedMap;

/**
 * Subscriptions collected for the topic tree, grouped into segments by their distribution key, so
 * that each node can be sent the segments it is responsible for.
 */
public interface SubscriptionBatch {

    /**
     * The collected segments whose key the filter matches, for sending to the given node.
     */
    @NotNull ImmutableSet<NamedMap> collect(@NotNull StringMatcher filter, @NotNull String node);
}
