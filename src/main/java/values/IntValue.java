/*
 * Immutable Control Center subject wrapping one primitive int, so it can never hold null.
 */
package values;

import controlcenter.model.ControlCenterSubject;

public class IntValue implements ControlCenterSubject {

    private final int value;

    public IntValue(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
