package clients;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Provides the client detail service that the cluster's client detail request handlers and the
 * client detail view use: the node's ClientDetailServiceImpl.
 */
public class HandlerProvider implements Provider<ClientDetailService> {

    private final @NotNull Provider<ClientDetailServiceImpl> serviceProvider;

    @Inject
    HandlerProvider(final @NotNull Provider<ClientDetailServiceImpl> serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public @NotNull ClientDetailService get() {
        return serviceProvider.get();
    }
}
