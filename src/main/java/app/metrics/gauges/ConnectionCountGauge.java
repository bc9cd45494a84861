/*
 * Exposes the value of a ClientSessionPersistence's getSize() as a Dropwizard gauge; getValue
 * delegates to value(), so each read queries the source anew without caching.
 */
package app.metrics.gauges;

import com.codahale.metrics.Gauge;

import persistence.ClientSessionPersistence;

public class ConnectionCountGauge implements Gauge {

    private final ClientSessionPersistence source;

    public ConnectionCountGauge(ClientSessionPersistence clientSessionPersistence) {
        this.source = clientSessionPersistence;
    }

    public Integer value() {
        return source.getSize();
    }


    @Override
    public Object getValue() {
        return value();
    }
}
