/*
 * Holds the REST API's on/off switch and its list of HTTP listeners; Guice binds it to
 * RestApiConfigImpl by default.
 */
package rest.config;

import com.google.common.collect.ImmutableList;
import com.google.inject.ImplementedBy;
import com.hivemq.extension.sdk.api.annotations.NotNull;

@ImplementedBy(RestApiConfigImpl.class)
public interface RestApiConfig {
    boolean isEnabled();
    void setEnabled(final boolean enabled);

    @NotNull ImmutableList<ListenerConfig> getListeners();

    void addListener(final @NotNull ListenerConfig listener);
}
