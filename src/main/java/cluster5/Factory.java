package cluster5;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

/**
 * Builds the response callback for each node a request is sent to.
 */
public interface Factory<S, Q extends ClusterMessage> {

    @NotNull FutureResponseCallback<S, Q> get();
}
