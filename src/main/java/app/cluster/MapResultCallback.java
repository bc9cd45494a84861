/*
 * Completes a raw Map future for a SessionsExistRequest with null on the suspected outcome, so
 * callers must handle a null map.
 */
package app.cluster;

import session.request.SessionsExistRequest;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

import request.RequestExecution;

public class MapResultCallback extends FutureResponseCallback<Map, SessionsExistRequest> {

    @Override
    public void onSuspected(@NotNull RequestExecution<Map, SessionsExistRequest> execution) {
        future.set(null);
    }
}
