/*
 * Click handler that hides the backup controls, shows the progress layout, writes an audit entry
 * and requests a backup stamped with the current time in milliseconds. The future's outcome is
 * only logged, with a BACKUPS_CHANGED dashboard event published on success. This class itself
 * never shows the controls again.
 */
package ui.backup;

import app.runtime.DashboardEvents;
import audit.AuditLog;

import backup2.BackupService;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.backup3.BackupResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Create Backup": starts a cluster backup stamped with the current time and swaps the backup
 * controls for the progress layout; the backup events of the view follow its progress.
 */
public class CreateBackupClickListener implements Button.ClickListener {

    private static final Logger log = LoggerFactory.getLogger(CreateBackupClickListener.class);

    private final @NotNull UI ui;
    private final @NotNull BackupService backupService;
    private final @NotNull VerticalLayout backupControls;
    private final @NotNull VerticalLayout backupInProgressLayout;

    public CreateBackupClickListener(final @NotNull UI ui,
                                     final @NotNull BackupService backupService,
                                     final @NotNull VerticalLayout backupControls,
                                     final @NotNull VerticalLayout backupInProgressLayout) {
        this.ui = ui;
        this.backupService = backupService;
        this.backupControls = backupControls;
        this.backupInProgressLayout = backupInProgressLayout;
    }

    @Override
    public void buttonClick(final @NotNull Button.ClickEvent event) {
        // The layouts are swapped before the backup is requested, inside the click handler where
        // Vaadin already holds the session lock, so no explicit lock is taken here.
        backupControls.setVisible(false);
        backupInProgressLayout.setVisible(true);
        AuditLog.logUiEvent(ui, "Created backup");
        // The current epoch milliseconds are passed to getBackup as the stamp, so two clicks
        // within the same millisecond pass the same value.
        Futures.addCallback(backupService.getBackup(System.currentTimeMillis()), new FutureCallback<BackupResult>() {
            @Override
            public void onSuccess(final @Nullable BackupResult result) {
                log.debug("Backup finished: {}", result);
                // On success, the event is published for the views that follow backup changes;
                // with directExecutor, this runs on the thread that completed the future.
                DashboardEvents.publish(DashboardEvents.BACKUPS_CHANGED);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // On failure nothing is published, and the layouts are left as they are.
                log.debug("Backup failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }
}
