/*
 * Resends an invalidate-shared-subscription-cache request through the client session subscription
 * persistence. The class defines no process of its own. handle reads the request and the execution
 * label, then schedules a task that calls sendSubscriptions with both and with this handler as the
 * callback.
 */
package callbacks;

import subscription.InvalidateSharedSubscriptionCacheRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.FutureResponseCallback;
import request.RequestExecution;

public class AuthValidationHandler extends FutureResponseCallback<Void, InvalidateSharedSubscriptionCacheRequest> {
    private final @NotNull ClientSessionSubscriptionPersistence client;

    public AuthValidationHandler(final @NotNull ClientSessionSubscriptionPersistence client) {
        this.client = client;
    }

    @Override
    public void handle(final @NotNull RequestExecution<Void, InvalidateSharedSubscriptionCacheRequest> execution) {
        final InvalidateSharedSubscriptionCacheRequest request = execution.getRequest();
        final String label = execution.getLabel();

        this.scheduleRetry(execution, () -> this.client.sendSubscriptions(request, label, this));
    }
}
