/*
 * Decides for each execution whether a restore-topic-tree request is sent. If the callback target
 * holds the execution's label as a key, it sends with a Void reply type; otherwise it completes
 * the result with null and sends nothing.
 */
package futures;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.topictree.RestoreTopicTreeRequest;
import callback.AdaptiveDelayCallback;
import request.RequestExecution;

public class PermissionCheckHandler extends AdaptiveDelayCallback<Void, RestoreTopicTreeRequest> {

    @Override
    public void handle(final @NotNull RequestExecution<Void, RestoreTopicTreeRequest> execution) {
        if (execution.getCallbackTarget().hasKey(execution.getLabel())) {
            this.sendWithClass(execution, Void.class);
        } else {
            this.resultFuture.set(null);
        }
    }
}
