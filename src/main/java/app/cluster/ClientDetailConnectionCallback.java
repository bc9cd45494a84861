/*
 * Turns the reply to a ClientConnectionGetRequest into a ClientDetailResult on the base class's
 * future. A null reply fails the future. The not-responsible and suspected outcomes both log the
 * execution's label at trace level and complete with a result marked disconnected instead of
 * failing.
 */
package app.cluster;

import session.request.ClientConnectionGetRequest;

import callback.FutureResponseCallback;

import clients.ClientDetailResult;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.RequestExecution;

public class ClientDetailConnectionCallback extends FutureResponseCallback<ClientDetailResult, ClientConnectionGetRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientDetailConnectionCallback.class);

    @Override
    public void onSuccess(@Nullable ClientDetailResult result) {
        // Null is turned into a NullPointerException, so this method never hands a null result to
        // the future.
        if (result == null) {
            future.setException(new NullPointerException("ClientDetailConnectionWrapper not found!"));
        } else {
            future.set(result);
        }
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<ClientDetailResult, ClientConnectionGetRequest> execution) {

        String nodeId = execution.getLabel();
        logger.trace("Node: " + nodeId + " not responsible for ClientDetailConnectionRequest");
        completeWithDefault();
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<ClientDetailResult, ClientConnectionGetRequest> execution) {
        String nodeId = execution.getLabel();
        logger.trace("Node: " + nodeId + " suspected for ClientDetailConnectionRequest");
        completeWithDefault();
    }

    /**
     * A fresh result is built on each call, with connected set to false, so a node that cannot
     * answer reads as a disconnected client.
     */
    private void completeWithDefault() {
        ClientDetailResult result = new ClientDetailResult();
        result.setConnected(false);
        future.set(result);
    }
}
