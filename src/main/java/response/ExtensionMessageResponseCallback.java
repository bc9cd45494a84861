/*
 * Completes an extension message send with a ClusterMessage response or with an exception from the
 * extension SDK. onResult rejects a null response, passes a registered response through, and turns
 * an unregistered one into NoCallbackRegisteredException. handle reports the execution's label as
 * an unreachable node.
 */
package response;

import messaging.ClusterMessage;

import dalsarel.ExtensionMessageSendRequest;

import request.RequestExecution;

import callback.FutureResponseCallback;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.exception.NoCallbackRegisteredException;
import com.hivemq.extension.sdk.api.services.exception.NodeNotReachableException;

public class ExtensionMessageResponseCallback extends FutureResponseCallback<ClusterMessage, ExtensionMessageSendRequest> {

    @Override
    public void onResult(@Nullable final ClusterMessage response) {
        // checkNotNull throws NullPointerException before the future is touched, so a null
        // response leaves the future uncompleted by this method.
        Preconditions.checkNotNull(response, "A ExtensionMessageResponseImpl must never be null");
        if (response.isRegistered()) {
            future.set(response);
        } else {
            future.setException(new NoCallbackRegisteredException(response.getClusterNodeId()));
        }
    }

    @Override
    public void handle(@NotNull RequestExecution<ClusterMessage, ExtensionMessageSendRequest> execution) {
        // The execution's label serves as the node id carried by the exception.
        final String nodeId = execution.getLabel();
        future.setException(new NodeNotReachableException(nodeId));
    }
}
