/*
 * Holds the broadcast mode and string properties of an extension cluster message as immutable
 * options. The constructor copies the map, so later changes to the caller's map do not reach the
 * options, and get returns that same copy.
 */
package cluster;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;

import java.util.Map;

/**
 * The options of an extension message: to which nodes it goes and the properties it carries.
 */
public class BroadcastMap implements ExtensionMessageOptions {

    private final @NotNull ImmutableMap<String, String> values;
    private final @NotNull BroadcastMode broadcastMode;

    public BroadcastMap(final @NotNull Map<String, String> values, final @NotNull BroadcastMode broadcastMode) {
        // Guava's copyOf throws NullPointerException on a null key or value.
        this.values = ImmutableMap.copyOf(values);
        this.broadcastMode = broadcastMode;
    }

    @Override
    public @NotNull BroadcastMode getBroadcastMode() {
        return broadcastMode;
    }

    @Override
    public @NotNull Map<String, String> get() {
        return values;
    }
}
