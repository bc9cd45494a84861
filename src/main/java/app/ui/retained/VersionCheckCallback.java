/*
 * Reacts to the cluster node version check. A null result or a failed future shows the view's
 * creation error. A true or false result is routed to handleVersionCheck, which either starts a
 * snapshot load or shows the minimum-version notice through reload. The UI and layouts captured
 * when the check began are kept here so that SnapshotCallback can reach them.
 */
package app.ui.retained;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.runtime.ThrowableHelper;

class VersionCheckCallback implements FutureCallback<Boolean> {

    /**
     * Package-private fields that SnapshotCallback reads directly.
     */
    final UI ui;
    final VerticalLayout viewLayout;
    final CssLayout rootLayout;
    final VerticalLayout loadingLayout;
    final RetainedMessagesView view;

    VersionCheckCallback(final RetainedMessagesView view,
                         final UI ui,
                         final VerticalLayout viewLayout,
                         final CssLayout rootLayout,
                         final VerticalLayout loadingLayout) {
        this.view = view;
        this.ui = ui;
        this.viewLayout = viewLayout;
        this.rootLayout = rootLayout;
        this.loadingLayout = loadingLayout;
    }

    @Override
    public void onSuccess(@Nullable final Boolean isEnabled) {
        // A null result is treated like a failed check instead of being unboxed, which would
        // throw.
        if (isEnabled == null) {
            view.showCreationError();
        } else {
            if (isEnabled) {
                handleVersionCheck(false);
            } else {
                handleVersionCheck(true);
            }
        }
    }

    private void handleVersionCheck(final boolean platformEnabled) {
        // initSnapshotLayout runs before load, and SnapshotCallback handles the load's completion
        // on the view's background executor.
        if (platformEnabled) {
            view.initSnapshotLayout();
            final ListenableFuture<Void> snapshotFuture = view.load(true);
            Futures.addCallback(snapshotFuture, new SnapshotCallback(this), view.backgroundExecutor);
        } else {
            view.reload();
        }
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        // ThrowableHelper.rethrowIfError is consulted first; if it returns, the failure is logged
        // at debug level and the view shows its creation error.
        ThrowableHelper.rethrowIfError(t);
        RetainedMessagesView.LOG6.debug("Cluster node version checks failed: ", t);
        view.showCreationError();
    }
}
