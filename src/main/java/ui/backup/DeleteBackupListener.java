/*
 * Click handler for a backup's delete button that shows one confirmation window, built once in the
 * constructor and reused on every click. Pressing the window's OK button writes an audit entry,
 * asks the backup service to act on the backup by its timestamp and the node that holds it, and
 * closes the window at once without waiting for the result. The returned future's callback runs on
 * the given executor. On success it publishes the BACKUPS_CHANGED dashboard event, and a failure
 * is only logged at debug level.
 */
package ui.backup;

import app.runtime.DashboardEvents;
import audit.AuditLog;
import backup2.BackupService;
import backup3.BackupEntry;
import ui.popup.ConfirmWindow;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks for confirmation, then has the node that holds the backup delete it.
 */
public class DeleteBackupListener implements Button.ClickListener {

    private static final Logger log = LoggerFactory.getLogger(DeleteBackupListener.class);

    private final @NotNull UI ui;
    private final @NotNull BackupService backupService;
    private final @NotNull BackupEntry backup;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull ConfirmWindow deleteWindow;

    public DeleteBackupListener(
            final @NotNull UI ui,
            final @NotNull BackupService backupService,
            final @NotNull BackupEntry backup,
            final @NotNull ListeningExecutorService executor) {
        this.ui = ui;
        this.backupService = backupService;
        this.backup = backup;
        this.executor = executor;
        this.deleteWindow = new ConfirmWindow(ui, "Delete backup?");
        // Must run after deleteWindow is assigned, since it fills that window and wires its OK
        // button.
        createDeleteWindow();
    }

    @Override
    public void buttonClick(final @Nullable Button.ClickEvent event) {
        ui.addWindow(deleteWindow);
        deleteWindow.center();
        deleteWindow.bringToFront();
    }

    private void createDeleteWindow() {
        deleteWindow.getContentLayout().addComponent(new Label("Do you want to delete this backup?", ContentMode.HTML));

        final Button okButton = deleteWindow.getOkButton();
        okButton.setCaption("Delete");
        okButton.setIcon(FontAwesome.TRASH);
        okButton.addClickListener((Button.ClickListener) event -> {
            AuditLog.logUiEvent(UI.getCurrent(), "Deleted backup \"{}\"", backup.getFileName());
            // The backup is addressed by its timestamp and responsible node, not by file name; the
            // file name appears only in the audit entry and the log.
            Futures.addCallback(backupService.updateBackup(backup.getTimestamp(), backup.getResponsibleNode()),
                    new FutureCallback<>() {
                        @Override
                        public void onSuccess(final @Nullable Boolean deleted) {
                            // The Boolean result is not read here, so any successful completion
                            // publishes the event.
                            DashboardEvents.publish(DashboardEvents.BACKUPS_CHANGED);
                        }

                        @Override
                        public void onFailure(final @NotNull Throwable t) {
                            log.debug("Not able to delete backup {}", backup.getFileName(), t);
                        }
                    }, executor);
            // Runs right after the request is issued, so the window closes before the outcome is
            // known.
            ui.removeWindow(deleteWindow);
        });
    }
}
