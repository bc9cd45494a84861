/*
 * Holds per-chunk results keyed by integer, each a ClientState2 wrapping a map from client id to
 * subscription set, and merges them into one map when asked.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import chunk.ClientState2;

import app.client.Subscription;

import responses.AbstractResponseMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AllSubscribersResponse extends AbstractResponseMap<Map<String, @NotNull Set<@NotNull Subscription>>> {

    public AllSubscribersResponse(
            @NotNull final Map<Integer, @NotNull ClientState2<Map<String, @NotNull Set<@NotNull Subscription>>>> responses) {
        super(responses);
    }

    /**
     * The client ids with their subscriptions, of all chunks together.
     */
    @SuppressWarnings("unchecked")
    public @NotNull Map<String, @NotNull Set<@NotNull Subscription>> getSubscriptions() {
        // A new HashMap is built on each call, but putAll copies references, so its sets are the
        // chunks' own. If two chunks hold the same client id, the chunk visited later replaces the
        // earlier entry: {a:{s1}} and {a:{s2}} give one set for a, not {s1,s2}.
        final Map<String, Set<Subscription>> subscriptions = new HashMap<>();
        for (final ClientState2<Map<String, @NotNull Set<@NotNull Subscription>>> chunk : getFutures().values()) {
            subscriptions.putAll(chunk.getSessions());
        }
        return subscriptions;
    }
}
