/*
 * Completes a future with the output of a single redirect callback after normalising it: a timeout
 * with any fallback is forced to a timeout, and an undecided result is forced to fail. Every call
 * completes the future.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.base.AbstractLoginCallback;
import app.controlcenter.LoginState;
import controlcenter.impl.LoginHttpCallbackOutputImpl;

import java.util.concurrent.CompletableFuture;

public class RedirectCallback extends AbstractLoginCallback<LoginHttpCallbackOutputImpl> {

    private final static String NAME = "ControlCenterEnhancedAuthenticationRedirect";

    @NotNull
    private final CompletableFuture<LoginHttpCallbackOutputImpl> future;

    RedirectCallback(@NotNull final CompletableFuture<LoginHttpCallbackOutputImpl> future) {
        super(NAME);
        this.future = future;
    }

    @Override
    public void onRequest(@NotNull final LoginHttpCallbackOutputImpl output) {
        // Both fallback kinds, SUCCESS and FAILURE, end up as a forced timeout here.
        if (output.isTimedOut() && output.hasTimeoutFallback()) {
            output.forceTimeout();
            future.complete(output);
            return;
        }
        if (output.getResult() == LoginState.UNDECIDED) {
            output.forceFail();
            future.complete(output);
            return;
        }
        future.complete(output);
    }
}
