/*
 * Immutable value that pairs a subscription with its no-local flag and an optional shared group
 * name; only the subscription is required.
 */
package cluster.sessions;

import app.client.Subscription;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class TopicSubscription {

    @NotNull
    private final Subscription topic;

    private final boolean isNoLocal;

    @Nullable
    private final String sharedGroup;

    public TopicSubscription(@NotNull final Subscription topic, final boolean isNoLocal, @Nullable final String sharedGroup) {
        // A null subscription fails here with a NullPointerException carrying this message, so
        // getTopic never returns null.
        Preconditions.checkNotNull(topic, "Topic cannot be null");

        this.topic = topic;
        this.isNoLocal = isNoLocal;
        this.sharedGroup = sharedGroup;
    }

    @NotNull
    public Subscription getTopic() {
        return topic;
    }

    public boolean isNoLocal() {
        return isNoLocal;
    }

    /**
     * Null when the constructor was given no shared group.
     */
    @Nullable
    public String getSharedGroup() {
        return sharedGroup;
    }
}
