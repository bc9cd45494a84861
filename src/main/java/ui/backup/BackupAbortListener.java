/*
 * Click handler that disables its button, writes an audit entry and calls
 * backupService.deleteAll(). When that future completes, whether it succeeds or fails,
 * showControls re-enables the button. It also swaps the progress layout back for the backup
 * controls while holding the UI's session lock.
 */
package ui.backup;

import audit.AuditLog;

import backup2.BackupService;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Abort Backup": cancels the running backup on every node and, once that is done, shows the
 * backup controls again in place of the progress layout.
 */
public class BackupAbortListener implements Button.ClickListener {

    private static final Logger log = LoggerFactory.getLogger(BackupAbortListener.class);

    private final @NotNull UI ui;
    private final @NotNull BackupService backupService;
    private final @NotNull VerticalLayout backupControls;
    private final @NotNull VerticalLayout backupInProgressLayout;

    public BackupAbortListener(final @NotNull UI ui,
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
        // Disabled first so repeated clicks cannot start a second deleteAll while the first is
        // still pending.
        event.getButton().setEnabled(false);
        AuditLog.logUiEvent(ui, "Aborted backup");
        // directExecutor runs the callback on whichever thread completes the future, possibly a
        // background thread, which is why showControls takes the session lock.
        Futures.addCallback(backupService.deleteAll(), new FutureCallback<Void>() {
            @Override
            public void onSuccess(final @Nullable Void result) {
                showControls(event.getButton());
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // A failure is logged at debug level only and then handled like success, so the
                // user gets the controls back either way.
                log.debug("Aborting the backup failed: ", t);
                showControls(event.getButton());
            }
        }, MoreExecutors.directExecutor());
    }

    private void showControls(final @NotNull Button abortButton) {
        final VaadinSession session = ui.getSession();
        // A UI without a session has nothing left to update, so the callback ends here without
        // touching the components.
        if (session == null) {
            return;
        }
        // Vaadin components changed outside a request must be changed under the session lock;
        // unlocking in finally keeps the session usable if an update throws.
        session.lock();
        try {
            abortButton.setEnabled(true);
            backupInProgressLayout.setVisible(false);
            backupControls.setVisible(true);
            // push sends the changes to the browser at once; it is skipped for a detached UI,
            // which has no browser to push to.
            if (ui.isAttached()) {
                ui.push();
            }
        } finally {
            session.unlock();
        }
    }
}
