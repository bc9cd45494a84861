package controlcenter.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Stateless subject event whose private constructor leaves getInstance's shared object as the only
 * instance.
 */
public class LoginSubject implements ControlCenterSubject {
    private LoginSubject() {
    }

    private static final LoginSubject INSTANCE = new LoginSubject();

    public @NotNull
    static LoginSubject getInstance() {
        return INSTANCE;
    }
}
