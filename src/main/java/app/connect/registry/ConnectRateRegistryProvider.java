/*
 * Builds the connect rate registry, creating one Registry on each get() call. Each registry
 * combines this node's overload protection level with the per-node levels that record() stores.
 * Both a listener on overload protection and every record() call run updateLevel. updateLevel
 * recomputes the highest level and tells every registered limiter only when that level changed.
 */
package app.connect.registry;

import app.overload.OverloadProtection;
import app.overload.api.OverloadLevel;
import app.overload.api.OverloadListener;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry that the connect rate limiters follow. Its level is the highest of this node's
 * overload protection level and the levels the other nodes last reported (their value, 0 to 10,
 * as {@link OverloadLevel} numbers them); every registered limiter is told each change.
 */
public class ConnectRateRegistryProvider implements Provider<ConnectRateRegistry> {

    private final @NotNull OverloadProtection overloadProtection;

    @Inject
    public ConnectRateRegistryProvider(final @NotNull OverloadProtection overloadProtection) {
        this.overloadProtection = overloadProtection;
    }

    @Override
    public @NotNull ConnectRateRegistry get() {
        final Registry registry = new Registry(overloadProtection);
        // Each get() adds one more listener to overload protection. The listener ignores the level
        // it is passed and recomputes from all sources.
        overloadProtection.addListener(level -> registry.updateLevel());
        return registry;
    }

    private static class Registry implements ConnectRateRegistry {

        private final @NotNull OverloadProtection overloadProtection;
        private final @NotNull Map<String, Integer> reportedLevels = new ConcurrentHashMap<>();
        private final @NotNull List<OverloadListener> listeners = new CopyOnWriteArrayList<>();
        private volatile @NotNull OverloadLevel level = OverloadLevel.NONE;

        Registry(final @NotNull OverloadProtection overloadProtection) {
            this.overloadProtection = overloadProtection;
        }

        @Override
        public void register(final @NotNull OverloadListener limiter) {
            addListener(limiter);
        }

        @Override
        public void record(final @NotNull String nodeId, final int connectRate) {
            // A node's newer report replaces its older one. Reports are never removed here, so a
            // node's last value keeps counting.
            reportedLevels.put(nodeId, connectRate);
            updateLevel();
        }

        @Override
        public @NotNull OverloadLevel getLevel() {
            return level;
        }

        @Override
        public void addListener(final @NotNull OverloadListener listener) {
            listeners.add(listener);
        }

        @Override
        public synchronized void updateLevel() {
            // Starts from the local level, so remote reports can only raise the result, never
            // lower it.
            OverloadLevel highest = overloadProtection.getLevel();
            for (final int reported : reportedLevels.values()) {
                // Looks for the level whose number equals the report; a report that matches no
                // level is ignored. For example, local 3 and reports 5 and 42 give the level
                // numbered 5.
                for (final OverloadLevel candidate : OverloadLevel.values()) {
                    if (candidate.getValue() == reported && candidate.getValue() > highest.getValue()) {
                        highest = candidate;
                    }
                }
            }
            // The method is synchronized, so the compare and the set happen together and one
            // change is announced once. Listeners run on the calling thread while the lock is
            // held.
            if (highest != level) {
                level = highest;
                for (final OverloadListener listener : listeners) {
                    listener.onProtectionLevelChange(highest);
                }
            }
        }
    }
}
