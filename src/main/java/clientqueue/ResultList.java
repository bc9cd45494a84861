package clientqueue;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import message.Message2;

/**
 * The queued messages (publishes and pubrels) a queue read returned, as the cluster carries them.
 */
public class ResultList {

    private final @NotNull ImmutableList<Message2> items;

    public ResultList(final @NotNull ImmutableList<? extends Message2> items) {
        this.items = ImmutableList.copyOf(items);
    }

    public @NotNull ImmutableList<Message2> getItems() {
        return items;
    }
}
