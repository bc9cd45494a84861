/*
 * Stateless singleton subject like EmptyValue, reachable only through getInstance because the
 * constructor is private.
 */
package values;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import controlcenter.model.ControlCenterSubject;

public class NullValue implements ControlCenterSubject {

    private static final @NotNull NullValue INSTANCE = new NullValue();

    private NullValue() {
    }

    public static @NotNull NullValue getInstance() {
        return INSTANCE;
    }

}
