/*
 * Chooses which AttentionLog implementation injection hands out: the scheduled cache or the empty
 * log. Each get() call delegates to resolve(), which reads the feature flag and a config boolean
 * at that moment, so the choice is made again on every call.
 */
package app.attention;

import controlcenter.config.ControlCenterConfig;
import config2.ConfigReader;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class AttentionLogProvider implements Provider<AttentionLog> {

    private final ConfigReader config;

    private final ControlCenterConfig features;

    private final Provider<AttentionLogCache> persistentProvider;

    private final Provider<EmptyAttentionLog> inMemoryProvider;

    @Inject
    public AttentionLogProvider(final ConfigReader config,
                                final ControlCenterConfig features,
                                final Provider<AttentionLogCache> persistentProvider,
                                final Provider<EmptyAttentionLog> inMemoryProvider) {

        this.config = config;
        this.features = features;
        this.persistentProvider = persistentProvider;
        this.inMemoryProvider = inMemoryProvider;
    }

    public AttentionLog resolve() {

        // Without the feature and without the default data store the log stays empty
        if (features.isEnabled() || config.getBoolean("control-center.default.data.store.enabled")) {
            // Either condition is enough. For example, with the feature disabled but the default
            // data store enabled, callers still get the cache.
            return persistentProvider.get();
        } else {
            return inMemoryProvider.get();
        }
    }

    @Override
    public AttentionLog get() {

        return resolve();
    }
}
