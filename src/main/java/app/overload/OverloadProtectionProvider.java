/*
 * Supplies the OverloadProtection implementation chosen by the supervision.enabled flag, which is
 * read once at construction: the task-counting GlobalOverloadProtection when true, and the
 * ConnectLimiterFactory binding otherwise. Both are held as providers, so only the chosen one is
 * requested, and each call defers to that provider's get.
 */
package app.overload;

import config2.ConfigReader;

import app.overload.api.ConnectLimiterFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class OverloadProtectionProvider implements Provider<OverloadProtection> {

    private final Provider<GlobalOverloadProtection> activeProvider;
    private final Provider<ConnectLimiterFactory> fallbackProvider;
    private final boolean enabled;

    @Inject
    OverloadProtectionProvider(final Provider<GlobalOverloadProtection> activeProvider,
                               final Provider<ConnectLimiterFactory> fallbackProvider,
                               final ConfigReader configuration) {
        this.activeProvider = activeProvider;
        this.fallbackProvider = fallbackProvider;
        enabled = configuration.getBoolean("supervision.enabled");
    }

    public OverloadProtection getOverloadProtection() {
        if (enabled) {
            return activeProvider.get();
        } else {
            return fallbackProvider.get();
        }
    }

    @Override
    public OverloadProtection get() {
        return getOverloadProtection();
    }
}
