package authentication;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterLoginInput;

/**
 * The user name and password of a control center login, as the authenticators get them.
 */
public class LoginRequest implements ControlCenterLoginInput {

    private final @NotNull String username;
    private final @NotNull String password;

    public LoginRequest(final @NotNull String username, final @NotNull String password) {
        this.username = username;
        this.password = password;
    }

    public @NotNull String getUsername() {
        return username;
    }

    public @NotNull String getPassword() {
        return password;
    }
}
