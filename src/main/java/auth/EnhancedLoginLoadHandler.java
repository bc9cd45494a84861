/*
 * Runs one extension's login-load hook as a step in a chain that passes the same output object
 * along. apply casts its two untyped arguments and calls handleLoginLoad. That method returns the
 * output untouched once its state is claimed. Otherwise it records this extension's id, calls the
 * authenticator, and marks the output completed. On any throwable it logs a warning, marks the
 * output failed and logs again through ThrowableHelper. The output is returned in every case, so
 * the caller can hand it to the next handler.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;

import handler.LoginLoadHandler;
import controlcenter.impl.LoginLoadInputImpl;
import controlcenter.impl.LoginLoadOutputImpl;
import classloader.ExtensionClassLoader;
import app.runtime.ThrowableHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnhancedLoginLoadHandler implements LoginLoadHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnhancedLoginLoadHandler.class);

    private static final String UNCAUGHT_EXCEPTION_MESSAGE =
            "Uncaught exception was thrown in ControlCenterEnhancedAuthenticator from extension. Extensions are responsible on their own to handle exceptions.";

    @NotNull
    private final ControlCenterEnhancedAuthenticator authenticator;

    @NotNull
    private final String extensionId;

    EnhancedLoginLoadHandler(@NotNull final ControlCenterEnhancedAuthenticator authenticator,
                             @NotNull final String extensionId) {
        this.authenticator = authenticator;
        this.extensionId = extensionId;
    }

    public @NotNull LoginLoadOutputImpl handleLoginLoad(
            @NotNull final LoginLoadInputImpl input, @NotNull final LoginLoadOutputImpl output) {

        // A claimed output skips this extension entirely: its hook is not called and nothing on
        // the output changes.
        if (output.getState().isClaimed()) {
            return output;
        }

        // Set before the call, so the id is recorded even when onLoginLoad throws.
        output.setNextExtension(extensionId);
        try {
            authenticator.onLoginLoad(input, output);
            // Reached only if onLoginLoad returns normally, so completed and failed never both
            // come from one call.
            output.markCompleted();
        } catch (final Throwable e) {
            LOGGER.warn("Uncaught exception was thrown from extension with id \"{}\" on control center enhanced authentication login load handling. Extensions are responsible for their own exception handling..",
                    extensionId,
                    e);
            // The output is marked failed before logging, and the catch itself does not rethrow,
            // so the output still goes back to the caller.
            output.markFailed();
            ThrowableHelper.logError(UNCAUGHT_EXCEPTION_MESSAGE, e);
        }
        return output;
    }

    public @NotNull ExtensionClassLoader getExtensionClassLoader() {
        // The cast throws ClassCastException if the authenticator's class came from a loader other
        // than an ExtensionClassLoader.
        return (ExtensionClassLoader) authenticator.getClass().getClassLoader();
    }

    @Override
    public @NotNull Object apply(@NotNull Object globalContext, @NotNull Object task) {
        return handleLoginLoad((LoginLoadInputImpl) globalContext, (LoginLoadOutputImpl) task);
    }

    @Override
    public @NotNull ClassLoader getClassLoader() {
        return getExtensionClassLoader();
    }
}
