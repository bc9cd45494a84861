package app.trace.ui;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import ui.popup.ConfirmWindow;

import audit.AuditLog;

import tracing.SeltaZa;

import tracing.SeltaZaService;

/**
 * I am a {@link Button.ClickListener} asking the user to confirm the 'stop trace recording' action.
 */
public class StopTraceDialog implements Button.ClickListener {

    private final UI ui;
    private final ConfirmWindow dialog;
    private final SeltaZa recording;
    private final SeltaZaService repository;

    @VisibleForTesting Button stopButton;

    /**
     * The dialog is built once, and each click re-adds this same window.
     */
    public StopTraceDialog(final UI ui, final SeltaZa recording, final SeltaZaService repository) {
        this.ui = ui;
        this.recording = recording;
        this.repository = repository;
        dialog = new ConfirmWindow(ui, "Stop Trace Recording?");

        buildLayout();
    }

    @Override
    public void buttonClick(final @Nullable Button.ClickEvent event) {
        ui.addWindow(dialog);
        dialog.center();
        dialog.bringToFront();
    }

    private void buildLayout() {
        stopButton = dialog.getOkButton();
        stopButton.setIcon(FontAwesome.STOP);
        stopButton.setCaption("Stop");
        // The audit entry uses the config name and is written before the stop. The page reload that
        // follows replaces the dialog, so it is not closed explicitly.
        stopButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                AuditLog.logUiEvent(UI.getCurrent(), "Stopped trace recording \"{}\"", recording.getConfig().getName());
                repository.stopRecording(recording);
                ui.getPage().reload();
            }
        });

        dialog.getContentLayout().addComponent(new Label("Do you want to stop this trace recording?", ContentMode.HTML));
    }

    @VisibleForTesting Window getDialog() {
        return dialog;
    }
}
