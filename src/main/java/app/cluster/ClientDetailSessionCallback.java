/*
 * Turns the reply to a ClientSessionGetDetailRequest into a ConnectionResult on the base class's
 * future. A null reply fails the future with a NullPointerException. The not-responsible and
 * suspected outcomes log the execution's label at trace level and complete normally with a default
 * result.
 */
package app.cluster;

import session.request.ClientSessionGetDetailRequest;

import callback.FutureResponseCallback;

import clients.ConnectionResult;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.RequestExecution;

public class ClientDetailSessionCallback extends FutureResponseCallback<ConnectionResult, ClientSessionGetDetailRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientDetailSessionCallback.class);

    @Override
    public void onSuccess(@Nullable ConnectionResult result) {
        // Null is reported as an error rather than passed on, so this method never sets a null
        // result.
        if (result == null) {
            future.setException(new NullPointerException("ClientDetailConnectionWrapper not found!"));
        } else {
            future.set(result);
        }
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<ConnectionResult, ClientSessionGetDetailRequest> execution) {

        String nodeId = execution.getLabel();
        logger.trace("Node: " + nodeId + " not responsible for ClientDetailSessionRequest");
        completeWithDefault();
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<ConnectionResult, ClientSessionGetDetailRequest> execution) {
        String nodeId = execution.getLabel();
        logger.trace("Node: " + nodeId + " suspected for ClientDetailSessionRequest");
        completeWithDefault();
    }

    /**
     * The default is new ConnectionResult(false), built per call, so an unreachable node yields a
     * negative result, not an exception.
     */
    private void completeWithDefault() {
        future.set(new ConnectionResult(false));
    }
}
