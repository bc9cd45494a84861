/*
 * Adds one warning event for each extension whose trial mode has expired, using the expiration map
 * kept by the extension manager. Each event carries the expiration time as its timestamp, and its
 * text names the extension and this node's cluster id.
 */
package app.attention2;

import extensions.ExtensionManager;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.cluster4.ClusterIdGenerator;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.EventLevel;
import dashboard.metrics.EventType;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

@LazySingleton
public class TrialModeContributor implements AttentionContributor {
    private static final String TRIAL_EXPIRED_MESSAGE = "Trial mode for extension ‘%s’ expired at node: %s.";

    @NotNull
    private final ExtensionManager trialModeService;
    /**
     * Read once at construction, so every event names the same node.
     */
    @NotNull
    private final String nodeId;

    @Inject
    public TrialModeContributor(final @NotNull ExtensionManager trialModeService,
                         final @NotNull ClusterIdGenerator clusterIdGenerator) {
        this.trialModeService = trialModeService;
        this.nodeId = clusterIdGenerator.getClusterId();
    }

    public @Nullable Void addAttentionMessages(final @NotNull List<DashboardEvent> list) {
        // A new event is added per map entry on every call; an empty map adds nothing.
        for (final Map.Entry<String, Long> extensionIdAndTimestamp : trialModeService.getTrialModeExpirations().entrySet()) {
            final String extensionId = extensionIdAndTimestamp.getKey();
            // The Long value is unboxed here, so a null expiration in the map would throw.
            final long timeExpired = extensionIdAndTimestamp.getValue();
            list.add(new DashboardEvent(timeExpired,
                    String.format(TRIAL_EXPIRED_MESSAGE, extensionId, nodeId),
                    EventLevel.WARN, EventType.CONNECTION_LIMIT));
        }
        return null;
    }

    @Override
    public @Nullable Object contribute(final @NotNull List list) {
        return addAttentionMessages(list);
    }
}
