/*
 * Resends a timed-out request through the adaptive delay path while the callback target still has
 * the label as a key, and otherwise completes the future with null.
 */
package callback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;
import request.RequestExecution;

public class ResponseClassCallback<RS, RQ extends ClusterMessage> extends AdaptiveDelayCallback<RS,RQ> {

    private final @NotNull Class<RS> responseClass;

    public ResponseClassCallback(@NotNull Class<RS> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public void onTimeout(@NotNull RequestExecution<RS, RQ> execution) {
        if (execution.getCallbackTarget().hasKey(execution.getLabel())){
            sendWithClass(execution, responseClass);
        } else {
            // Callers must therefore handle a null response after a timeout.
            future.set(null);
        }
    }
}
