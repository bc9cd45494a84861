package results;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import failures.RequestTimeoutException;

import request.ClusterMessage;
import request.RequestExecution;

/**
 * Completes when one node has acknowledged a request; fails when the node does not answer in
 * time.
 */
public class LocalResult<Q extends ClusterMessage> extends FutureResponseCallback<Void, Q> {

    @Override
    public void onTimeout(final @NotNull RequestExecution<Void, Q> execution) {
        future.setException(new RequestTimeoutException(execution.getRequest().getRequestType() + " to " + execution.getLabel()));
    }
}
