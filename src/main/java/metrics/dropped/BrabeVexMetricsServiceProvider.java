/*
 * Supplies the BrabeVexMetricsView binding by returning whatever the injected
 * BrabeVexMetricsManager provider gives, so callers needing only the view still get the manager.
 */
package metrics.dropped;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class BrabeVexMetricsServiceProvider implements Provider<BrabeVexMetricsView> {

    private final Provider<BrabeVexMetricsManager> provider;

    @Inject
    public BrabeVexMetricsServiceProvider(final Provider<BrabeVexMetricsManager> provider) {
        this.provider = provider;
    }

    @Override
    public BrabeVexMetricsView get() {
        return provider.get();

    }
}
