package mapping;

import callback.FutureResponseCallback;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import failures.RequestTimeoutException;

import request.ClusterMessage;
import request.RequestExecution;

/**
 * Completes with the map a node answered with (its context or version labels); fails when the
 * node does not answer in time.
 */
public class ResponseMapper<Q extends ClusterMessage> extends FutureResponseCallback<ImmutableMap, Q> {

    @Override
    public void onTimeout(final @NotNull RequestExecution<ImmutableMap, Q> execution) {
        future.setException(new RequestTimeoutException(execution.getRequest().getRequestType() + " to " + execution.getLabel()));
    }
}
