/*
 * Validates the trimmed name on every text change, sets the shared changed flag and shows at most
 * one message, with the invalid style on the name label. The checks run in order: allowed
 * characters, then a minimum length of three, then a lookup in the recording service for an
 * existing recording of that name. The first failure returns early, and only a name that passes
 * all three clears the message and the style.
 */
package app.trace.ui;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Label;

import app.core.UiUtils;

import tracing.SeltaZaService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * I am a validator for text input used as a name for a {@link tracing.SeltaZa}.
 *
 */
public class NameFieldValidator implements HasValue.ValueChangeListener<String> {

    private final Label messageLabel;
    private final Label nameLabel;
    private final AtomicBoolean changedFlag;
    private final SeltaZaService repository;

    public NameFieldValidator(final Label messageLabel,
                              final Label nameLabel,
                              final AtomicBoolean changedFlag,
                              final SeltaZaService repository) {
        this.messageLabel = messageLabel;
        this.nameLabel = nameLabel;
        this.changedFlag = changedFlag;
        this.repository = repository;
    }

    @Override
    public void valueChange(HasValue.ValueChangeEvent<String> event) {
        changedFlag.set(true);
        if (event.getComponent().getUI() != null) {
            UiUtils.runScript(event.getComponent().getUI(), "return false;");
        }
        // Example: " ab " trims to "ab", which matches the pattern but fails the length check. An
        // empty value also matches the pattern because of the *, and is then rejected as too
        // short.
        final String name = event.getValue().trim();
        final String pattern = "^[a-zA-Z0-9\\-_]*$";
        if (!name.matches(pattern)) {
            messageLabel.setValue("A name may only contain letters, numbers, dashes and underscores");
            nameLabel.addStyleName("hmq-invalid-field");
            return;
        }
        if (name.length() < 3) {
            messageLabel.setValue("Name to short: A name needs at least 3 characters");
            nameLabel.addStyleName("hmq-invalid-field");
            return;
        }
        if (repository.getRecording(name).isPresent()) {
            messageLabel.setValue("Name already exists. Please choose another");
            nameLabel.addStyleName("hmq-invalid-field");
            return;
        }
        nameLabel.removeStyleName("hmq-invalid-field");
        messageLabel.setValue("");
    }

}
