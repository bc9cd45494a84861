/*
 * Validates a date-time field on each value change and writes error text and the invalid style
 * into shared labels. An instance is bound to the start or the end field through isStartField and
 * reads the other field's value through endField. On every change it sets the shared changed flag
 * and reports an unparsable (null) value. In start mode it also retitles the action button as
 * Schedule or Start, depending on whether the start is after now. It then checks a lone value
 * through checkSingleDate, or both values as a range through checkDateRange, and these route
 * messages to the start or end labels through showError and the clear helpers.
 */
package app.trace.ui;

import com.vaadin.data.HasValue;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.Label;

import app.core.UiUtils;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * I am a {@link HasValue.ValueChangeListener} that validates the new value in a given {@link DateTimeField}.
 *
 */
public class DateFieldValidator implements HasValue.ValueChangeListener<LocalDateTime> {

    private final Label startLabel;
    private final Label startMessage;
    private final DateTimeField endField;
    private final Label endLabel;
    private final Label endMessage;
    private final Button actionButton;
    /**
     * True when this listener watches the start field; it decides whether the button caption is
     * updated, which labels receive each error and the argument order of the range checks.
     */
    private final boolean isStartField;
    /**
     * Shared with the caller; set to true on every value change and never reset here.
     */
    private final AtomicBoolean changedFlag;

    public DateFieldValidator(final Label startLabel,
                              final DateTimeField endField,
                              final Label startMessage,
                              final Label endLabel,
                              final Label endMessage,
                              final Button actionButton,
                              final boolean isStartField,
                              final AtomicBoolean changedFlag) {
        this.startLabel = startLabel;
        this.endField = endField;
        this.startMessage = startMessage;
        this.endLabel = endLabel;
        this.endMessage = endMessage;
        this.actionButton = actionButton;
        this.isStartField = isStartField;
        this.changedFlag = changedFlag;
    }

    @Override
    public void valueChange(HasValue.ValueChangeEvent<LocalDateTime> event) {
        // The cast assumes the listener is registered only on DateTimeField components.
        final DateTimeField component = (DateTimeField) event.getComponent();
        changedFlag.set(true);
        if (component.getUI() != null) {
            UiUtils.runScript(component.getUI(), "return false;");
        }
        // A null value after a change is reported as a format error on the start labels in either
        // mode, and no other check runs for that event.
        if (component.getValue() == null) {
            showError(startMessage, startLabel, "Wrong date format. Please use this pattern: <br/>" + component.getDateFormat());
            return;
        }
        final LocalDateTime value = component.getValue();
        final LocalDateTime otherValue = endField.getValue();
        // One timestamp is taken per event, so the button caption and the range checks compare
        // against the same instant.
        final LocalDateTime now = LocalDateTime.now();
        if (isStartField) {
            // Same rule as SeltaZaForm: only a start strictly after now is a schedule.
            if (value.isAfter(now)) {
                actionButton.setCaption("Schedule Trace Recording");
                actionButton.setIcon(FontAwesome.HOURGLASS_START);
            } else {
                actionButton.setCaption("Start Trace Recording");
                actionButton.setIcon(FontAwesome.PLAY);
            }
        }
        // With the other field empty only this value is checked; otherwise both values are checked
        // as a range.
        if (otherValue == null) {
            checkSingleDate(value, now);
        } else {
            checkDateRange(value, otherValue, now);
        }
    }

    /**
     * In start mode a lone value is always accepted. In end mode it must be strictly after now, so
     * an end equal to now fails. Either way the result is written to the start labels.
     */
    private void checkSingleDate(final LocalDateTime value, final LocalDateTime now) {
        if (isStartField) {
            clearStartError();
        } else {
            if (value.isAfter(now)) {
                clearStartError();
            } else {
                showError(startMessage, startLabel, "End must be in the future");
            }
        }
    }

    /**
     * Each mode runs two checks: the strict order of the two values, reported on this field's own
     * labels, then checkRangeBounds, reported on the other field's labels. Example: start 10:00
     * and end 10:00 fails the order check because isEndAfter is strict, yet it passes the first
     * bound because start is not after end.
     */
    private void checkDateRange(final LocalDateTime value, final LocalDateTime otherValue, final LocalDateTime now) {
        if (isStartField) {
            if (isEndAfter(value, otherValue)) {
                clearStartError();
            } else {
                showError(startMessage, startLabel, "Start must be before End");
            }
            if (checkRangeBounds(endMessage, endLabel, value, otherValue, now)) {
                clearEndError();
            }
        } else {
            if (isEndAfter(otherValue, value)) {
                clearEndError();
            } else {
                showError(endMessage, endLabel, "Start must be before End");
            }
            if (checkRangeBounds(startMessage, startLabel, otherValue, value, now)) {
                clearStartError();
            }
        }
    }

    /**
     * Returns true only when start is not after end and end is not before now. At the first
     * failing check it writes that message to the given labels and stops; on a pass the caller
     * does the clearing.
     */
    private boolean checkRangeBounds(final Label message, final Label label, final LocalDateTime start, final LocalDateTime end, final LocalDateTime now) {
        if (start.isAfter(end)) {
            showError(message, label, "End must be after Start");
            return false;
        }
        if (end.isBefore(now)) {
            showError(message, label, "End must be in the future");
            return false;
        }
        return true;
    }

    /**
     * The comparison is strict, so equal values count as not after.
     */
    private boolean isEndAfter(final LocalDateTime start, final LocalDateTime end) {
        return end.isAfter(start);
    }

    private void showError(final Label message, final Label label, final String text) {
        message.setValue(text);
        label.addStyleName("hmq-invalid-field");
    }

    private void clearStartError() {
        startMessage.setValue("");
        startLabel.removeStyleName("hmq-invalid-field");
    }

    private void clearEndError() {
        endMessage.setValue("");
        endLabel.removeStyleName("hmq-invalid-field");
    }
}
