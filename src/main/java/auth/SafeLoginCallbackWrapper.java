/*
 * Runs one extension's redirect callback on a shared output and stops its exceptions from
 * propagating. The generic apply entry point casts its arguments and delegates to runCallback.
 * runCallback skips the extension once the output holds a state other than UNDECIDED or CONTINUE.
 * A Throwable from the extension is logged with the extension id, passed to
 * ThrowableHelper.logError, and turns the output into a forced failure.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;

import app.base.LoginCallbackFunction;
import classloader.ExtensionClassLoader;
import app.controlcenter.LoginState;
import app.runtime.ThrowableHelper;
import controlcenter.impl.LoginHttpCallbackInputImpl;
import controlcenter.impl.LoginHttpCallbackOutputImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeLoginCallbackWrapper implements LoginCallbackFunction {

    private static final Logger LOG = LoggerFactory.getLogger(SafeLoginCallbackWrapper.class);

    private static final String UNCAUGHT_MESSAGE =
            "Uncaught exception was thrown in ControlCenterEnhancedAuthenticator from extension. " +
                    "Extensions are responsible on their own to handle exceptions.";

    @NotNull
    private final String extensionId;
    @NotNull
    private final LoginHttpCallback callback;

    SafeLoginCallbackWrapper(
            @NotNull final String extensionId,
            @NotNull final LoginHttpCallback callback) {

        this.extensionId = extensionId;
        this.callback = callback;
    }

    @NotNull
    public LoginHttpCallbackOutputImpl runCallback(
            @NotNull final LoginHttpCallbackInputImpl input,
            @NotNull final LoginHttpCallbackOutputImpl output) {

        // Skipping already decided outputs keeps this callback from overriding a result such as
        // SUCCESS or FAILED that is already set.
        if (output.getResult() != LoginState.UNDECIDED && output.getResult() != LoginState.CONTINUE) {
            return output;
        }
        // Throwable is caught, not just Exception, so even errors thrown by extension code end as
        // a failed login instead of escaping.
        try {
            callback.onRequest(input, output);
        } catch (final Throwable throwable) {
            LOG.warn(
                    "Uncaught exception was thrown from extension with id \"{}\" in a control center enhanced " +
                            "authentication request callback. Extensions are responsible for their own exception handling.",
                    extensionId, throwable);
            output.forceFail();
            ThrowableHelper.logError(UNCAUGHT_MESSAGE, throwable);
        }
        return output;
    }

    @NotNull
    public ExtensionClassLoader getClassLoader2() {
        // The cast throws ClassCastException if the callback's class was not loaded by an
        // ExtensionClassLoader.
        return (ExtensionClassLoader) callback.getClass().getClassLoader();
    }

    @Override
    @NotNull
    public Object apply(@NotNull final Object input, @NotNull final Object output) {
        // Arguments of any other type make these casts throw ClassCastException before the
        // extension runs.
        return runCallback((LoginHttpCallbackInputImpl) input, (LoginHttpCallbackOutputImpl) output);
    }

    @Override
    @NotNull
    public ClassLoader getClassLoader() {
        return getClassLoader2();
    }

}
