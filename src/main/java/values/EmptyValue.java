/*
 * Stateless singleton subject: the private constructor limits it to the one instance, created at
 * class load and returned by getInstance.
 */
package values;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import controlcenter.model.ControlCenterSubject;

public class EmptyValue implements ControlCenterSubject {

    private static final @NotNull EmptyValue INSTANCE = new EmptyValue();

    private EmptyValue() {
    }

    public static @NotNull EmptyValue getInstance() {
        return INSTANCE;
    }

}
