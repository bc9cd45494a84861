/*
 * Wraps one extension's enhanced control center authenticator so the host can run its
 * after-authentication step as a generic callback. accept casts the untyped argument to the input
 * implementation and passes it to handleAfterAuthentication. That method calls the authenticator
 * and catches any throwable, which is logged as a warning with the extension id and then handed to
 * ThrowableHelper.rethrowIfError. The class loader it reports is the one that loaded the
 * authenticator's class.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;

import handler.AfterAuthenticationCallback;
import controlcenter.impl.AfterAuthenticationInputImpl;
import classloader.ExtensionClassLoader;
import app.runtime.ThrowableHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AfterAuthenticationHandler implements AfterAuthenticationCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(AfterAuthenticationHandler.class);

    @NotNull
    private final ControlCenterEnhancedAuthenticator authenticator;

    @NotNull
    private final String extensionId;

    public AfterAuthenticationHandler(
            @NotNull final ControlCenterEnhancedAuthenticator authenticator,
            @NotNull final String extensionId) {
        this.authenticator = authenticator;
        this.extensionId = extensionId;
    }

    public void handleAfterAuthentication(@NotNull final AfterAuthenticationInputImpl afterAuthenticationInput) {

        try {
            // Whatever the extension throws, including Errors, lands in the catch below rather
            // than going straight to the caller.
            authenticator.afterAuthentication(afterAuthenticationInput);
        } catch (final Throwable e) {
            LOGGER.warn(
                    "Uncaught exception was thrown from extension with id \"{}\" on an enhanced control center login finished handling. Extensions are responsible for their own exception handling.",
                    extensionId,
                    e);
            ThrowableHelper.rethrowIfError(e);
        }
    }

    public @NotNull ExtensionClassLoader getExtensionClassLoader() {
        // The cast throws ClassCastException if the authenticator's class was loaded by any loader
        // other than an ExtensionClassLoader.
        return (ExtensionClassLoader) authenticator.getClass().getClassLoader();
    }

    @Override
    public void accept(@NotNull Object o) {
        // Any argument that is not an AfterAuthenticationInputImpl fails here with
        // ClassCastException before the extension is reached.
        handleAfterAuthentication((AfterAuthenticationInputImpl) o);
    }

    @Override
    public @NotNull ClassLoader getClassLoader() {
        return getExtensionClassLoader();
    }
}
