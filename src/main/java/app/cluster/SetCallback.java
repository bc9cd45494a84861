/*
 * Handles the suspected outcome of a MissingSessionsRequest. If the execution's ClusterMessenger
 * still knows the execution's label as a key, the request is sent again through
 * AdaptiveDelayCallback's sendWithClass. Otherwise the future completes with an empty set.
 */
package app.cluster;

import session.request.MissingSessionsRequest;

import callback.AdaptiveDelayCallback;

import cluster5.ClusterMessenger;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

import request.RequestExecution;

import static java.util.Collections.emptySet;

public class SetCallback extends AdaptiveDelayCallback<Set, MissingSessionsRequest> {

    @Override
    public void onSuspected(@NotNull RequestExecution<Set, MissingSessionsRequest> execution) {
        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        if (clusterMessenger.hasKey(execution.getLabel())) {
            sendWithClass(execution, Set.class);
        } else {
            future.set(emptySet());
        }
    }
}
