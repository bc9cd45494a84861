/*
 * Immutable wrapper around one string that serves as both a Control Center subject and a target;
 * the constructor stores the value without a null check.
 */
package labels;

import controlcenter.model.ControlCenterSubject;
import controlcenter.model.ControlCenterTarget;

public class StringValue implements ControlCenterSubject, ControlCenterTarget {

    private final String value;

    public StringValue(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
