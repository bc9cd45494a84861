/*
 * Callback that sends the execution's request again to the local node whenever handle or process
 * is invoked. It uses the execution's messenger and this handler's executor, and registers this
 * same handler for the reply. Every invocation therefore produces one more send of the same
 * request, with the reply typed as CheckResult.
 */
package cluster4;

import callback.FutureResponseCallback;

import cluster5.ClusterMessenger;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;
import request.RequestExecution;

class ReplicationEventHandler extends FutureResponseCallback<CheckResult, ClusterMessage> {

    @NotNull
    private final ListeningExecutorService executor;

    ReplicationEventHandler(@NotNull final ListeningExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void handle(@NotNull final RequestExecution<CheckResult, ClusterMessage> requestExecution) {
        handleUpdate(requestExecution);
    }

    @Override
    public void process(@NotNull final RequestExecution<CheckResult, ClusterMessage> requestExecution) {
        handleUpdate(requestExecution);
    }

    private void handleUpdate(@NotNull final RequestExecution<CheckResult, ClusterMessage> execution) {
        final ClusterMessenger sender = execution.getCallbackTarget();
        // The target is the messenger's own node id, so the request goes to the node running this
        // code.
        sender.sendRequestAsyncWithExecutor(execution.getRequest(), sender.getLocalNodeId(), CheckResult.class, executor).submit(this);
    }

}
