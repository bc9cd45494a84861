/*
 * Asks for confirmation before deleting one trace recording. The confirm window is built once in
 * the constructor, and each click on the owning button only shows it. Only the window's OK button
 * deletes: it writes an audit entry, removes the recording through the service and reloads the
 * page.
 */
package app.trace.ui;

import audit.AuditLog;
import tracing.SeltaZa;
import tracing.SeltaZaService;
import ui.popup.ConfirmWindow;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

public class DeleteRecordingListener implements Button.ClickListener {

    private final UI ui;
    private final SeltaZaService traceService;
    private final SeltaZa recording;

    @VisibleForTesting
    final ConfirmWindow deleteWindow;

    public DeleteRecordingListener(final UI ui, final SeltaZaService traceService, final SeltaZa recording) {
        this.ui = ui;
        this.traceService = traceService;
        this.recording = recording;
        // Built once per listener and reused on every click; createDeleteWindow must run after
        // this assignment because it fills this window with content.
        this.deleteWindow = new ConfirmWindow(ui, "Delete trace Recording?");
        createDeleteWindow();
    }

    @Override
    public void buttonClick(@Nullable final Button.ClickEvent event) {
        this.ui.addWindow(deleteWindow);
        deleteWindow.center();
        deleteWindow.bringToFront();
    }

    private void createDeleteWindow() {
        deleteWindow.getContentLayout().addComponent(new Label("Do you want to delete this trace recording?", ContentMode.HTML));

        final Button okButton = deleteWindow.getOkButton();
        okButton.setCaption("Delete");
        okButton.setIcon(FontAwesome.TRASH);
        okButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // The audit entry, holding the recording's configured name, is written before the
                // removal, so it is logged even if removeRecording then throws.
                AuditLog.logUiEvent(UI.getCurrent(), "Deleted trace recording \"{}\"", recording.getConfig().getName());
                traceService.removeRecording(recording);
                ui.getPage().reload();
            }
        });
    }
}
