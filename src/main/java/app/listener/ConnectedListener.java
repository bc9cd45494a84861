package app.listener;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Optional;

/**
 * The network listener a client connected through.
 */
public interface ConnectedListener {

    @NotNull String getName();

    /**
     * The connect limits configured for the listener, empty when it has none.
     */
    @NotNull Optional<ListenerLimits> getLimits();
}
