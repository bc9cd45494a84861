/*
 * Contract for holding one client lifecycle listener provider per extension id, removing it when
 * that extension unloads, and reading the current providers keyed by extension id.
 */
package event.registry;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import java.util.Map;

public interface ClientLifecycleListenerRegistry {

    void addListener(@NotNull ClientLifecycleEventListenerProvider provider);

    void removeListener(@NotNull ClassLoader classLoader, @NotNull String extensionId);

    @NotNull Map<@NotNull String, @NotNull ClientLifecycleEventListenerProvider> getListeners();
}
