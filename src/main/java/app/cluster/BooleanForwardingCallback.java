/*
 * Completes a Boolean future for a ClientSessionSetTTLRequest. On the not-responsible outcome it
 * sends the same request again through the execution's ClusterMessenger, to the bucket that
 * BucketRegistry.bucketFor picks from the request name. It attaches itself to that call, so a
 * later reply, or another not-responsible answer, lands here again.
 */
package app.cluster;

import session.request.ClientSessionSetTTLRequest;

import bucket.BucketRegistry;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster5.ClusterMessenger;

import request.RequestExecution;

public class BooleanForwardingCallback extends FutureResponseCallback<Boolean, ClientSessionSetTTLRequest> {

    private final @NotNull BucketRegistry resolver;

    public BooleanForwardingCallback(@NotNull BucketRegistry resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<Boolean, ClientSessionSetTTLRequest> execution) {
        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        ClientSessionSetTTLRequest request = execution.getRequest();

        clusterMessenger.sendRequestAsync(request, resolver.bucketFor(request.getRequestName()), Boolean.class)
                .addCallback(this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<Boolean, ClientSessionSetTTLRequest> execution) {
        // Suspected goes down the same resend path, but only when the base class's
        // runIfResponsible runs the lambda.
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }
}
