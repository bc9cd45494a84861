/*
 * Immutable subject holding one ImportStatus; the constructor keeps the given reference as is, and
 * getModel returns that same reference.
 */
package values;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup4.ImportStatus;

import controlcenter.model.ControlCenterSubject;

public class ModelValue implements ControlCenterSubject {

    private final @NotNull ImportStatus model;

    public ModelValue(final @NotNull ImportStatus model) {
        this.model = model;
    }

    public @NotNull ImportStatus getModel() {
        return model;
    }
}
