package controlcenter.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Stateless subject event; the private constructor leaves getInstance's shared object as the only
 * instance.
 */
public class StatusSubject implements ControlCenterSubject {

    private StatusSubject() {
    }

    private static final StatusSubject INSTANCE = new StatusSubject();

    public @NotNull
    static StatusSubject getInstance() {
        return INSTANCE;
    }
}
