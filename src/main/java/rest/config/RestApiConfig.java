package rest.config;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Holds the on/off flag and the HTTP listeners of the REST API.
 */
public interface RestApiConfig {
    boolean isEnabled();
    void setEnabled(final boolean enabled);

    @NotNull ImmutableList<RestApiListener> getListeners();

    void addListener(final @NotNull RestApiListener listener);
}
