/*
 * Injectable provider that defers to an injected Provider of DashboardDataProvider. getService and
 * get both ask that provider on every call, so the instance returned depends on its binding.
 */
package dashboard2;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DashboardServiceProvider implements Provider {

    private final Provider<DashboardDataProvider> serviceProvider;

    @Inject
    public DashboardServiceProvider(final Provider<DashboardDataProvider> serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public DashboardDataProvider getService() {
        return this.serviceProvider.get();
    }

    @Override
    public Object get() {
        return getService();
    }
}
