package app.metrics.gauges;

import com.codahale.metrics.Gauge;

import retained3.AsyncRetainedStore;

/**
 * Exposes the size of the retained store via DropWizard, reporting 0 if it cannot be read
 */
public class ReadCounterGauge implements Gauge {

    private final AsyncRetainedStore source;

    public ReadCounterGauge(AsyncRetainedStore retainedCounterImpl) {
        this.source = retainedCounterImpl;
    }

    /**
     * Any exception from size() becomes 0, so a failed read cannot be told apart from an empty
     * store.
     */
    public Long read() {
        try {
            return source.size();
        } catch (Exception e) {
            return 0L;
        }
    }


    @Override
    public Object getValue() {
        return read();
    }
}
