package handler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

import responses.ResponseCallback;

/**
 * Handles one kind of cluster request received from a node (this node included) and answers it
 * through the response callback.
 */
public interface RequestHandler<Q extends ClusterMessage> {

    void handle(@NotNull Q request, @NotNull ResponseCallback response, @NotNull String sender);
}
