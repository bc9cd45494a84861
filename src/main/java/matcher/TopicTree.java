package matcher;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tells which keys a replicated entry goes to: by its topic ({@link #split}) or by its client id.
 * A client id that matches no key is dropped from the batch.
 */
public interface TopicTree extends TopicSplitter {

    @NotNull Iterable<String> matchClientIds(@NotNull String clientId);
}
