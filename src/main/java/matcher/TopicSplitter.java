package matcher;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Splits a topic into the keys its entries are grouped under for replication; a topic may fall
 * under several keys.
 */
public interface TopicSplitter {

    @NotNull String @NotNull [] split(@NotNull String topic);
}
