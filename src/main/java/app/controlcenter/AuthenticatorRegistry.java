package app.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;

import java.util.Map;

/**
 * Holds the control center authenticators that extensions set, keyed by the id of the extension
 * that set them.
 */
public interface AuthenticatorRegistry {

    void setAuthenticator(@NotNull ControlCenterAuthenticator authenticator);

    void setEnhancedAuthenticator(@NotNull ControlCenterEnhancedAuthenticator authenticator);

    /**
     * @return the user and password authenticators by extension id (empty when none is set).
     */
    @NotNull Map<String, ControlCenterAuthenticator> getAuthenticators();

    /**
     * @return the enhanced (login page) authenticators by extension id (empty when none is set).
     */
    @NotNull Map<String, ControlCenterEnhancedAuthenticator> getEnhancedAuthenticators();

    /**
     * @return true when the login load handler must be registered for new sessions, that is when an
     * enhanced authenticator is set.
     */
    boolean isEnabled();

    /**
     * @return true when an enhanced authenticator is set, so the login page shows its components.
     */
    boolean isEnhancedLoginEnabled();

    /**
     * @return true when a user and password authenticator is set, so LoginView asks it first.
     */
    boolean isAsyncLoginEnabled();
}
