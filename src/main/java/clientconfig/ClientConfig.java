package clientconfig;

import com.google.common.base.Optional;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * What the cluster hands on about one client's connection: its id, its optional value, whether
 * it started clean and whether it is connected.
 */
public interface ClientConfig {

    @NotNull String getClientId();

    @NotNull Optional<String> getOptionalValue();

    boolean isCleanStart();

    boolean isConnected();
}
