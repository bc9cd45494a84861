package app.controlcenter;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;
import extensions.Extension;
import extensions.ExtensionManager;

import javax.inject.Inject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the control center authenticators that extensions set, keyed by the id of the extension
 * whose class loader loaded the authenticator. An extension that sets a second one replaces its
 * first; when an extension stops, its authenticators are removed.
 */
public class AuthenticatorRegistryImpl implements AuthenticatorRegistry {

    private final @NotNull ExtensionManager extensionManager;
    private final @NotNull Map<String, ControlCenterAuthenticator> authenticators = new ConcurrentHashMap<>();
    private final @NotNull Map<String, ControlCenterEnhancedAuthenticator> enhancedAuthenticators = new ConcurrentHashMap<>();

    @Inject
    public AuthenticatorRegistryImpl(final @NotNull ExtensionManager extensionManager) {
        this.extensionManager = extensionManager;
        extensionManager.addStopListener(extension -> {
            authenticators.remove(extension.getId());
            enhancedAuthenticators.remove(extension.getId());
        });
    }

    @Override
    public void setAuthenticator(final @NotNull ControlCenterAuthenticator authenticator) {
        authenticators.put(extensionId(authenticator), authenticator);
    }

    @Override
    public void setEnhancedAuthenticator(final @NotNull ControlCenterEnhancedAuthenticator authenticator) {
        enhancedAuthenticators.put(extensionId(authenticator), authenticator);
    }

    @Override
    public @NotNull Map<String, ControlCenterAuthenticator> getAuthenticators() {
        return ImmutableMap.copyOf(authenticators);
    }

    @Override
    public @NotNull Map<String, ControlCenterEnhancedAuthenticator> getEnhancedAuthenticators() {
        return ImmutableMap.copyOf(enhancedAuthenticators);
    }

    @Override
    public boolean isEnabled() {
        return !enhancedAuthenticators.isEmpty();
    }

    @Override
    public boolean isEnhancedLoginEnabled() {
        return !enhancedAuthenticators.isEmpty();
    }

    @Override
    public boolean isAsyncLoginEnabled() {
        return !authenticators.isEmpty();
    }

    /**
     * The id of the extension that loaded the object's class; an object that no extension loaded
     * is kept under its class loader's name.
     */
    private @NotNull String extensionId(final @NotNull Object authenticator) {
        final ClassLoader classLoader = authenticator.getClass().getClassLoader();
        final Extension extension = extensionManager.getExtensionForClassLoader(classLoader);
        return extension != null ? extension.getId() : String.valueOf(classLoader);
    }
}
