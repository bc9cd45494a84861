/*
 * Refreshes a snapshot-backed view when a button is clicked. A click first resets the progress
 * bar. It then either refreshes at once or asks the cluster store whether the node for the search
 * text is running. A false answer refreshes the snapshot, and true or null reloads the whole data
 * source. A refresh first checks the status label and the free disk space, then swaps in the
 * loading layout. It either runs a full load or refreshes the tab asynchronously and rebuilds the
 * grid, sort and labels under the session lock. Subclasses supply the name, logger, search text
 * and sort column.
 */
package ui.common;

import controlcenter.view.SnapshotView;

import cluster4.ClusterStore;

import app.core.UiUtils;

import app.ui.pagination.AbstractTab;
import app.ui.pagination.ClientGridBase;

import audit.AuditLog;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import dashboard.DashboardItem;

import java.io.File;
import java.text.NumberFormat;

import org.slf4j.Logger;

public abstract class SnapshotRefreshListener<T extends DashboardItem> implements Button.ClickListener {

    @NotNull
    private final SnapshotView<?, T> dataSource;

    @NotNull
    private final ListeningExecutorService executor;

    /**
     * When null, every click skips the node check and refreshes directly.
     */
    @Nullable
    private final ClusterStore snapshotService;

    public SnapshotRefreshListener(@NotNull final SnapshotView<?, T> dataSource, @NotNull final ListeningExecutorService executor, @Nullable final ClusterStore snapshotService) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.snapshotService = snapshotService;
    }

    @Override
    public void buttonClick(@NotNull final Button.ClickEvent e) {

        final String searchText = getSearchText();

        // Puts the shared progress bar into a determinate empty state before any work starts.
        dataSource.getLoadingProgressBar().setValue(0f);
        dataSource.getLoadingProgressBar().setIndeterminate(false);

        // Without search text or a cluster store there is nothing to check, so the snapshot is
        // refreshed at once.
        if (searchText == null || snapshotService == null) {
            refreshSnapshot();
            return;
        }

        // With directExecutor the callback runs on the thread that completes the check, so its UI
        // work goes through runLocked.
        Futures.addCallback(snapshotService.checkNodeRunning(searchText), new FutureCallback<Boolean>() {

            @Override
            public void onSuccess(@Nullable final Boolean shouldRebalance) {
                runLocked(() -> {
                    // Only an explicit false refreshes the snapshot. A true or null result reloads
                    // the data source instead.
                    if (shouldRebalance != null && !shouldRebalance) {
                        refreshSnapshot();
                        return;
                    }
                    dataSource.reload();
                });
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // A failed check is only logged; the progress bar stays at zero and no refresh
                // runs.
                getLogger().error(getSnapshotName() + " node running check failed: ", t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Runs the UI changes of a callback. A missing UI or session means the view has gone, so
     * nothing is changed. Callbacks run on other threads, so UI changes and push need the session
     * lock.
     */
    private void runLocked(@NotNull final Runnable action) {
        final UI ui = dataSource.getUI();
        if (ui == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            action.run();
            // The push happens inside the lock so the action's changes reach the browser from this
            // non-request thread.
            ui.push();
        } finally {
            session.unlock();
        }
    }

    private void refreshSnapshot() {
        // Stops when persistence cannot be used; by then the check has already placed any
        // disk-space warning.
        if (!checkPersistenceAvailable()) {
            return;
        }

        AuditLog.logUiEvent(dataSource.getUI(), "Refreshed "+getSnapshotName() + " snapshot");

        dataSource.addSnapshotComponentToLoadingLayout();

        // The loading layout replaces the table view until the refresh succeeds or fails.
        dataSource.getViewLayout().setVisible(false);
        dataSource.getOrCreateLoadingLayout().setVisible(true);

        final Label infoLabel = dataSource.getSnapshotInfo();

        final AbstractTab<?, T> tab = dataSource.getStore();
        final ClientGridBase<T> grid = tab.getGrid();

        // Without a grid there is no tab to refresh, so the data source does a full load instead.
        if (grid == null) {

            dataSource.load(false);

        } else {

            // The callbacks below run on the executor given to this listener.
            final ListenableFuture<Boolean> future = tab.refreshAsync(false);
            Futures.addCallback(future, new FutureCallback<Boolean>() {

                @Override
                public void onSuccess(@Nullable final Boolean hasUpdates) {
                    // The hasUpdates value is not used; any success updates the view.
                    runLocked(() -> updateView(tab, (Grid<T>) grid, infoLabel));
                }

                @Override
                public void onFailure(@NotNull final Throwable t) {

                    getLogger().error(getSnapshotName() + " persistence snapshot refresh failed: ", t);
                    // On failure the grid is hidden and the view layout is shown again, so the
                    // loading layout does not stay up.
                    runLocked(() -> {
                        ((Grid<T>) grid).setVisible(false);
                        dataSource.getOrCreateLoadingLayout().setVisible(false);
                        dataSource.getViewLayout().setVisible(true);
                    });
                }

                private void updateView(AbstractTab<?, T> tab, @NotNull final Grid<T> grid, @NotNull final Label infoLabel) {

                    tab.setSortDirection(SortDirection.ASCENDING);
                    tab.setSortField(getSortColumn());
                    // Starts a second refresh with the new sort and does not wait for it.
                    tab.refreshAsync(false, true);
                    // The paging controls appear only from ten entries on: 9 entries hide them and
                    // 10 show them.
                    tab.getPageControls().setVisible(tab.getTotalEntries() >= 10);

                    final String lastUpdate = UiUtils.formatRelativeTime(tab.getLastUpdate());

                    infoLabel.setValue(dataSource.formatTimestamp(lastUpdate));

                    dataSource.buildHorizontalTopLayout();

                    dataSource.getOrCreateLoadingLayout().setVisible(false);
                    dataSource.getViewLayout().setVisible(true);

                    grid.setVisible(true);
                }
            }, executor);
        }
    }


    private boolean checkPersistenceAvailable() {

        final Label statusLabel = dataSource.getStatusLabel();
        // Without a status label the check fails at once and no refresh runs.
        if (statusLabel == null) {
            return false;
        }

        if (!hasEnoughDiskSpace(dataSource.getStorageDir(), dataSource.getMinDiskSpace())) {

            // The index check keeps repeated clicks from adding the warning twice.
            if (dataSource.getViewLayout().getComponentIndex(statusLabel) == -1) {

                if (dataSource.getStore().getGrid() != null) {
                    statusLabel.setStyleName("hmq-warning-label");

                    // With a grid the warning goes at index 1. Without one it is appended with the
                    // centered style.
                    dataSource.getViewLayout().addComponent(statusLabel, 1);
                } else {
                    statusLabel.setStyleName("hmq-warning-label-centered");
                    dataSource.getViewLayout().addComponent(statusLabel);
                }
            }

            return false;
        }

        // Rebuilding the top layout and removing the label clears any warning left by an earlier
        // failed check.
        dataSource.buildHorizontalTopLayout();

        dataSource.getViewLayout().removeComponent(statusLabel);

        return true;
    }

    private boolean hasEnoughDiskSpace(@NotNull final File storageDir, final long minDiskSpace) {
        final NumberFormat nf = NumberFormat.getNumberInstance();

        final long useableSpace = storageDir.getUsableSpace();
        final long totalSpace = storageDir.getTotalSpace();

        // Usable space must be strictly greater than the minimum, so with both at 500 000 000
        // bytes the check fails. Total space is used only in the warning.
        if (useableSpace > minDiskSpace) {

            if (getLogger().isTraceEnabled()) {
                getLogger().trace("Available disc space: {} Byte --- Needed: {} Byte;", nf.format(useableSpace), nf.format(minDiskSpace));
            }

            return true;
        }

        getLogger().warn("Not enough disk space available to create temporary persistence for HiveMQ Control Center "+getSnapshotName()+" list. Available: {} Byte --- Needed: {} Byte --- Total: {} Byte", nf.format(useableSpace), nf.format(minDiskSpace), nf.format(totalSpace));

        return false;
    }

    @NotNull
    public abstract String getSnapshotName();

    @NotNull
    public abstract Logger getLogger();

    /**
     * Returning null skips the node running check.
     */
    @Nullable
    protected abstract String getSearchText();

    /**
     * The column that updateView sorts ascending after a refresh.
     */
    @NotNull
    protected abstract String getSortColumn();
}
