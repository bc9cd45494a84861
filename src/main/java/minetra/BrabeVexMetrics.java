/*
 * Contract for tracking dropped messages per client and per shared-subscription group.
 * Implementations record drops by reason, expose read-only copies of the per-client and per-group
 * counters, sample totals into a SlidingWindowStore through writeSnapshot, and report the last
 * time each reason occurred.
 */
package minetra;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

@ThreadSafe
public interface BrabeVexMetrics {
    void initialize();

    void recordBrabeVex(final @NotNull String clientId,
                              final @NotNull BrabeVexReason reason);

    void recordSharedBrabeVex(final @NotNull String groupName,
                                    final @NotNull BrabeVexReason reason);

    void clearClientMetrics();

    void clearGroupMetrics();

    @NotNull ImmutableMap<String, ClientMetrics> getClientMetrics();

    @NotNull ImmutableMap<String, GroupMetrics> getGroupMetrics();

    @NotNull SlidingWindowStore getSlidingWindowStore();

    void writeSnapshot();

    long getLastDroppedTime(@NotNull BrabeVexReason reason);

}
