package admin;

import app.runtime.ThrowableHelper;

import backup3.BackupEntry;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

/**
 * Receives the result of the cluster version check of the backup view: when every node has the
 * minimum version it loads the stored backups (BackupListCallback) and shows them, otherwise it
 * shows the version error. The content replaces the loading layout in the view's root layout.
 */
class ContentCallback implements FutureCallback<Boolean> {

    private final @NotNull BackupView view;
    private final @NotNull UI ui;
    private final @NotNull CssLayout rootLayout;
    private final @NotNull VerticalLayout contentLayout;
    private final @NotNull VerticalLayout loadingLayout;

    ContentCallback(final @NotNull BackupView view,
                    final @NotNull UI ui,
                    final @NotNull CssLayout rootLayout,
                    final @NotNull VerticalLayout contentLayout,
                    final @NotNull VerticalLayout loadingLayout) {
        this.view = view;
        this.ui = ui;
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.loadingLayout = loadingLayout;
    }

    @Override
    public void onSuccess(final @Nullable Boolean olderNodeRunning) {
        // the check answers true when some node runs a version older than the minimum
        if (Boolean.FALSE.equals(olderNodeRunning)) {
            Futures.addCallback(view.backupService.getBackupNames(), new BackupListCallback(this), view.executor4);
        } else {
            showBackupsOrError(null, false);
        }
    }

    @Override
    public void onFailure(final @NotNull Throwable throwable) {
        ThrowableHelper.rethrowIfError(throwable);
        BackupView.LOG4.debug("Exception thrown at the cluster version check: ", throwable);
        showError();
    }

    void showError() {
        showBackupsOrError(null, false);
    }

    void showBackupsOrError(final @Nullable List<BackupEntry> backups, final boolean minVersionMet) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            view.showBackupsOrError(backups, minVersionMet);
            if (rootLayout.getComponentIndex(contentLayout) == -1) {
                rootLayout.addComponent(contentLayout);
            }
            loadingLayout.setVisible(false);
            contentLayout.setVisible(true);
            if (ui.isAttached()) {
                ui.push();
            }
        } finally {
            session.unlock();
        }
    }
}
