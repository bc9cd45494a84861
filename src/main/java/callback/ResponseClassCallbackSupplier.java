/*
 * A factory that gives each caller a new ResponseClassCallback for one response class, so every
 * request gets its own future and accumulated delay.
 */
package callback;

import cluster5.Factory;

import request.ClusterMessage;

public class ResponseClassCallbackSupplier<S, Q extends ClusterMessage> implements Factory<S, Q> {

    private final Class<S> responseClass;

    public ResponseClassCallbackSupplier(Class<S> responseClass){
        this.responseClass = responseClass;
    }

    @Override
    public FutureResponseCallback<S, Q> get() {
        return new ResponseClassCallback<>(responseClass);
    }
}
