/*
 * Drives a confirmation dialog that checks the user's trace recording settings and, on
 * confirmation, starts the recording. A click on the owning button opens the ConfirmWindow. It
 * then runs validate, which refreshes the error labels inside the dialog content, and
 * updateForValidity switches the dialog between an invalid notice and a start or schedule prompt.
 * The filter sets, the packet type list, the inputs and the labels are held by reference and read
 * at click time, so changes made by the caller show up at the next validation. The dialog's Ok
 * button, bound in bindComponents, builds a PacketFilter, writes an audit entry, starts the
 * recording and navigates away.
 */
package app.trace.ui;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import ui.popup.ConfirmWindow;

import responses.AppTimeZone;

import app.core.UiUtils;

import app.mqtt.MqttPacket;

import app.filter.PacketFilter;

import audit.AuditLog;

import tracing.SeltaZaService;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * I am a {@link Button.ClickListener} that starts a trace recording based on the user given information.
 *
 */
public class SeltaZaForm implements Button.ClickListener {

    /**
     * Held by reference and only read here; validation and the saved filter both use their
     * contents as they are at click time.
     */
    private final Set<String> clientIdFilters;
    private final Set<String> topicFilters;
    private final List<Class<? extends MqttPacket>> packetTypes;
    private final Label nameField;
    private final Label startLabel;
    private final Label endLabel;
    private final TextField nameInput;
    private final DateTimeField startField;
    private final DateTimeField endField;
    private final Label filterLabel;
    private final Label messageLabel;
    private final UI ui;
    private final SeltaZaService repository;
    /**
     * Shared with the caller; cleared only after SaveClickListener has started a recording.
     */
    private final AtomicBoolean savingFlag;
    /**
     * Created once in the constructor, then added to or removed from the dialog content by the
     * validation methods as their checks fail or pass.
     */
    private final Label nameError;
    private final Label endBeforeStartError;
    private final Label endInFutureError;
    private final Label filterError;
    private final Label scheduleInfoLabel;
    private final Label invalidSettingsLabel;
    private final Label messageError;
    @VisibleForTesting
    final Label durationLabel;

    private final ConfirmWindow dialog;
    /**
     * Taken from the dialog in bindComponents rather than created here.
     */
    private VerticalLayout contentLayout;
    private Label titleLabel;
    private Label iconLabel;
    private HorizontalLayout buttonRow;
    @VisibleForTesting
    Button startButton;
    @VisibleForTesting
    Button cancelButton;

    public SeltaZaForm(final Set<String> clientIdFilters,
                              final Set<String> topicFilters,
                              final List<Class<? extends MqttPacket>> packetTypes,
                              final Label nameLabel,
                              final Label startLabel,
                              final Label endLabel,
                              final TextField nameInput,
                              final DateTimeField startField,
                              final DateTimeField endField,
                              final Label filterLabel,
                              final Label messageLabel,
                              final UI ui,
                              final SeltaZaService repository,
                              final AtomicBoolean savingFlag) {
        this.clientIdFilters = clientIdFilters;
        this.topicFilters = topicFilters;
        this.packetTypes = packetTypes;
        this.nameField = nameLabel;
        this.startLabel = startLabel;
        this.endLabel = endLabel;
        this.nameInput = nameInput;
        this.startField = startField;
        this.endField = endField;
        this.filterLabel = filterLabel;
        this.messageLabel = messageLabel;
        this.ui = ui;
        this.repository = repository;
        this.savingFlag = savingFlag;
        // The dialog must exist before bindComponents, which reads its parts and attaches the save
        // listener.
        dialog = new ConfirmWindow(ui, "");

        nameError = new Label("&#x25CF; <b>Name</b> must at least have a length of <b>3</b> characters. Only <b>Letters</b>, <b>numbers</b>, <b>underscores</b> and <b>dashes</b> are allowed", ContentMode.HTML);
        endBeforeStartError = new Label("&#x25CF; <b>End</b> must be after <b>Start</b>", ContentMode.HTML);
        endInFutureError = new Label("&#x25CF; <b>End</b> must be in the future", ContentMode.HTML);
        filterError = new Label("&#x25CF; At least one <b>Filter</b> must be set", ContentMode.HTML);
        messageError = new Label("&#x25CF; At least one <b>Message</b> must be selected", ContentMode.HTML);
        scheduleInfoLabel = new Label("", ContentMode.HTML);
        durationLabel = new Label("", ContentMode.HTML);
        invalidSettingsLabel = new Label("The following settings are invalid. Please correct them to start a trace recording. ", ContentMode.HTML);

        nameError.setStyleName("hmq-invalid-field");
        endBeforeStartError.setStyleName("hmq-invalid-field");
        endInFutureError.setStyleName("hmq-invalid-field");
        filterError.setStyleName("hmq-invalid-field");
        messageError.setStyleName("hmq-invalid-field");

        bindComponents();
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The dialog is shown before validation, so it opens in both the valid and the invalid
        // state.
        ui.addWindow(dialog);
        if (dialog.isAttached()) {
            dialog.center();
            dialog.bringToFront();
        }
        // Validation fills the content first; updateForValidity then sets the title, icon and
        // buttons from its result.
        updateForValidity(validate());
    }

    /**
     * In the invalid state the start button is hidden and disabled, and the cancel button becomes
     * an Ok acknowledgement aligned to the right. In the valid state the start is compared with
     * the current time. A start strictly after now gives a schedule prompt with start, end and
     * duration; any other start gives an immediate-start prompt with the duration only.
     */
    private void updateForValidity(final boolean valid) {
        if (!valid) {
            iconLabel.setIcon(FontAwesome.WARNING);
            titleLabel.setValue("Invalid Trace Recording Settings");
            cancelButton.setCaption("Ok");
            cancelButton.setIcon(FontAwesome.CHECK);
            buttonRow.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);
            startButton.setEnabled(false);
            startButton.setVisible(false);
        } else {
            buttonRow.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);
            startButton.setEnabled(true);
            startButton.setVisible(true);
            cancelButton.setCaption("Cancel");
            cancelButton.setIcon(FontAwesome.TIMES);
            iconLabel.setIcon(FontAwesome.QUESTION_CIRCLE);

            // Both date values are non-null here: validateDates rejects a null value, so the
            // settings are invalid before this point.
            final String duration = UiUtils.formatDuration(startField.getValue(), endField.getValue());

            // The current time is read again here, apart from the check in validateDates. A start
            // not strictly after this instant, including one equal to it, gets the immediate-start
            // prompt.
            if (startField.getValue().isAfter(LocalDateTime.now())) {
                titleLabel.setValue("Schedule Trace Recording?");
                final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                final String start = startField.getValue().format(formatter);
                final String end = endField.getValue().format(formatter);
                scheduleInfoLabel.setValue("Do you want schedule this trace recording from <b>" + start + "</b> to <b>" + end + "</b>");
                durationLabel.setValue("This trace will run for <b>" + duration + "</b>.");
                // validate removed both labels at its start, so adding them here leaves only the
                // prompt of the current click.
                contentLayout.addComponent(scheduleInfoLabel);
                contentLayout.addComponent(durationLabel);
                startButton.setCaption("Schedule");
                startButton.setIcon(FontAwesome.HOURGLASS_START);
            } else {
                titleLabel.setValue("Start Trace Recording?");
                durationLabel.setValue("If you start this trace recording it will run for the next <b>" + duration + "</b>.");
                contentLayout.addComponent(durationLabel);
                startButton.setCaption("Start");
                startButton.setIcon(FontAwesome.PLAY);
            }
        }
    }

    /**
     * Each check is stored in its own variable before the results are combined, so every check
     * runs. All error labels and highlights are therefore refreshed even when an earlier check
     * fails. Example: an empty name and no filters produce both the name error and the filter
     * error in one pass.
     */
    private boolean validate() {
        // Clears the valid-state prompt left by an earlier click before the new state is decided.
        contentLayout.removeComponent(scheduleInfoLabel);
        contentLayout.removeComponent(durationLabel);
        final boolean nameValid = validateName();
        final boolean dateValid = validateDates();
        final boolean filterValid = validateFilters();
        final boolean messageValid = validateMessages();

        final boolean valid = nameValid && dateValid && filterValid && messageValid;
        if (valid) {
            contentLayout.removeComponent(invalidSettingsLabel);
        } else {
            // Index 0 keeps the invalid-settings notice above the error lines that the checks
            // appended.
            contentLayout.addComponent(invalidSettingsLabel, 0);
        }
        return valid;
    }

    /**
     * The name is first checked for form, and only a well-formed name is looked up in the
     * repository. The duplicate message replaces the text of nameError and quotes the name as
     * typed, while the lookup uses the trimmed value.
     */
    private boolean validateName() {
        if (isNameInvalid()) {
            nameField.addStyleName("hmq-invalid-field");
            contentLayout.addComponent(nameError);
            return false;
        } else {
            if (repository.getRecording(nameInput.getValue().trim()).isPresent()) {
                nameField.addStyleName("hmq-invalid-field");
                nameError.setValue("&#x25CF; A trace recording with the name <b>" + nameInput.getValue() + "</b> already exists");
                contentLayout.addComponent(nameError);
                return false;
            } else {
                contentLayout.removeComponent(nameError);
                nameField.removeStyleName("hmq-invalid-field");
                return true;
            }
        }
    }

    /**
     * Both checks always run when both dates are set; a missing date highlights both labels and
     * fails. End before start highlights both labels, while an end in the past
     * highlights only the end label. An end equal to start, or equal to now, passes both checks
     * because isBefore is strict.
     */
    private boolean validateDates() {
        boolean valid = true;

        if (startField.getValue() == null || endField.getValue() == null) {
            endLabel.addStyleName("hmq-invalid-field");
            startLabel.addStyleName("hmq-invalid-field");
            return false;
        }

        if (endField.getValue().isBefore(startField.getValue())) {
            endLabel.addStyleName("hmq-invalid-field");
            startLabel.addStyleName("hmq-invalid-field");
            contentLayout.addComponent(endBeforeStartError);
            valid = false;
        } else {
            contentLayout.removeComponent(endBeforeStartError);
            endLabel.removeStyleName("hmq-invalid-field");
            startLabel.removeStyleName("hmq-invalid-field");
        }

        // Checked apart from the order check, so an end that is both before the start and in the
        // past adds two error lines.
        if (endField.getValue().isBefore(LocalDateTime.now())) {
            endLabel.addStyleName("hmq-invalid-field");
            contentLayout.addComponent(endInFutureError);
            valid = false;
        } else {
            contentLayout.removeComponent(endInFutureError);
            // keep the highlighting set by the start/end order check
            if (valid) {
                endLabel.removeStyleName("hmq-invalid-field");
                startLabel.removeStyleName("hmq-invalid-field");
            }
        }

        return valid;
    }

    private boolean validateFilters() {
        // Fails only when both sets are empty; one topic filter with no client ids is valid.
        if (clientIdFilters.isEmpty() && topicFilters.isEmpty()) {
            filterLabel.addStyleName("hmq-invalid-field");
            contentLayout.addComponent(filterError);
            return false;
        } else {
            contentLayout.removeComponent(filterError);
            filterLabel.removeStyleName("hmq-invalid-field");
            return true;
        }
    }

    private boolean validateMessages() {
        if (packetTypes.isEmpty()) {
            messageLabel.addStyleName("hmq-invalid-field");
            contentLayout.addComponent(messageError);
            return false;
        } else {
            contentLayout.removeComponent(messageError);
            messageLabel.removeStyleName("hmq-invalid-field");
            return true;
        }
    }

    private boolean isNameInvalid() {
        final String name = nameInput.getValue().trim();
        final String pattern = "^[a-zA-Z0-9\\-_]*$";
        // Resetting the text removes the duplicate-name wording left by an earlier click. Length
        // is tested before the pattern here, unlike in NameFieldValidator, but both rules must
        // hold either way.
        nameError.setValue("&#x25CF; <b>Name</b> must at least have a length of <b>3</b> characters. Only <b>Letters</b>, <b>numbers</b>, <b>underscores</b> and <b>dashes</b> are allowed");
        if (name.length() < 3) {
            return true;
        } else {
            return !name.matches(pattern);
        }
    }

    private void bindComponents() {
        iconLabel = dialog.getIconLabel();
        titleLabel = dialog.getTitleLabel();
        contentLayout = dialog.getContentLayout();
        startButton = dialog.getOkButton();
        startButton.addClickListener(new SaveClickListener());
        cancelButton = dialog.getCancelButton();
        buttonRow = dialog.getButtonBar();
        dialog.addStyleName("hmq-popup-save-trace");
    }

    /**
     * Exposed to tests, as are the content layout and the two buttons.
     */
    @VisibleForTesting
    Window getDialog() {
        return dialog;
    }

    @VisibleForTesting
    VerticalLayout getContentLayout() {
        return contentLayout;
    }

    @VisibleForTesting
    void logCreatedRecording(final @NotNull PacketFilter filter) {
        // ofLocal with a null preferred offset resolves the local time in the system default zone
        // and takes the earlier offset when the time is ambiguous. The offset form records which
        // offset was applied.
        String message = "startTime:\"" + ZonedDateTime.ofLocal(filter.getStartTime(), ZoneId.systemDefault(), null)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "\", ";
        message = message + "endTime:\"" + ZonedDateTime.ofLocal(filter.getExpiryTime(), ZoneId.systemDefault(), null)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "\", ";
        // Each value is wrapped in double quotes and joined with commas: client ids a and b give
        // clientIdFilters:["a","b"]. Packet types are listed by their simple class name.
        message = message + "clientIdFilters:[" + filter.getClientIds().stream().map(topic -> "\"" + topic + "\"").collect(Collectors.joining(",")) + "], ";
        message = message + "topicFilters:[" + filter.getTopics().stream().map(topic -> "\"" + topic + "\"").collect(Collectors.joining(",")) + "],  ";
        message = message + "packets:[" + filter.getPacketTypes()
                .stream()
                .map(packetType -> "\"" + packetType.getSimpleName() + "\"")
                .collect(Collectors.joining(",")) + "]";

        // The filter id and the assembled message are passed as placeholder arguments, together
        // with the UI of the current request.
        AuditLog.logUiEvent(UI.getCurrent(), "Created trace recording \"{}\" with {}", filter.getId(), message);
    }

    /**
     * Attached to the dialog's Ok button. It reads the inputs at click time and does not run
     * validate again; updateForValidity enables the button only in the valid state.
     */
    private class SaveClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            final PacketFilter.Builder builder = new PacketFilter.Builder();
            for (final String topic : topicFilters) {
                builder.addTopic(topic);
            }
            for (final String clientId : clientIdFilters) {
                builder.addClientId(clientId);
            }
            for (final Class packetType : packetTypes) {
                builder.addPacketType(packetType);
            }
            // The id is the trimmed name, the same value that validation looked up.
            builder.setId(nameInput.getValue().trim());
            // Both times pass through AppTimeZone.convert before they reach the filter, so
            // logCreatedRecording formats the converted values.
            builder.setStartTime(AppTimeZone.convert(startField.getValue()));
            builder.setExpiryTime(AppTimeZone.convert(endField.getValue()));
            final PacketFilter filter = builder.build();
            // Logging comes before startRecording, so the audit entry is written even if starting
            // the recording fails.
            logCreatedRecording(filter);
            repository.startRecording(filter);
            // The window is removed and closed, and the saving flag cleared, before navigating to
            // the recordings view.
            ui.removeWindow(dialog);
            dialog.close();
            savingFlag.set(false);
            UiUtils.runScript(ui, "return;");
            ui.getNavigator().navigateTo("TraceRecordings");
        }
    }
}
