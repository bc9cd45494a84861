package app.connect.registry;

import app.overload.OverloadProtection;
import app.overload.api.OverloadLevel;
import app.overload.api.OverloadListener;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The registry of connect rate limiters: it follows the node's overload protection, so every
 * limiter registered here is told each change of the overload level.
 */
public class ConnectRateRegistryProvider implements Provider<ConnectRateRegistry> {

    private final @NotNull OverloadProtection overloadProtection;

    @Inject
    public ConnectRateRegistryProvider(final @NotNull OverloadProtection overloadProtection) {
        this.overloadProtection = overloadProtection;
    }

    @Override
    public @NotNull ConnectRateRegistry get() {
        return new ConnectRateRegistry() {
            @Override
            public void register(final @NotNull OverloadListener limiter) {
                overloadProtection.addListener(limiter);
            }

            @Override
            public @NotNull OverloadLevel getLevel() {
                return overloadProtection.getLevel();
            }

            @Override
            public void addListener(final @NotNull OverloadListener listener) {
                overloadProtection.addListener(listener);
            }

            @Override
            public void updateLevel() {
                overloadProtection.updateLevel();
            }
        };
    }
}
