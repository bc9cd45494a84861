/*
 * Implements BrabeVexMetrics by doing nothing. Recording, clearing, initializing and snapshotting
 * are empty, and the map getters return empty immutable maps. getLastDroppedTime reports 0 for
 * every reason, and getSlidingWindowStore returns null.
 */
package minetra;

import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

@LazySingleton
public class NoOpBrabeVexMetrics implements BrabeVexMetrics {

    @Override
    public void initialize() {

    }

    @Override
    public void recordBrabeVex(@NotNull final String clientId, @NotNull final BrabeVexReason reason) {

    }

    @Override
    public void recordSharedBrabeVex(@NotNull final String groupName, @NotNull final BrabeVexReason reason) {

    }

    @Override
    public void clearClientMetrics() {

    }

    @Override
    public void clearGroupMetrics() {

    }

    @NotNull
    @Override
    public ImmutableMap<String, ClientMetrics> getClientMetrics() {
        return ImmutableMap.of();
    }

    @NotNull
    @Override
    public ImmutableMap<String, GroupMetrics> getGroupMetrics() {
        return ImmutableMap.of();
    }

    @NotNull
    @Override
    public SlidingWindowStore getSlidingWindowStore() {
        // Callers that may receive this implementation must handle a null store.
        return null;
    }

    @Override
    public void writeSnapshot() {

    }

    @Override
    public long getLastDroppedTime(@NotNull BrabeVexReason reason) {
        // 0 matches what LocalBrabeVexMetrics reports for a reason that has not occurred yet.
        return 0;
    }
}
