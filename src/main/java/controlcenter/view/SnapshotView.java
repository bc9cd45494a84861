/*
 * Base for views that show a paged list restored from a stored snapshot, with a refresh button to
 * take a new snapshot and a progress bar while loading. initSnapshotLayout builds the top
 * controls, and getViewLayout with setupPagination fill the list area. load asks the store to
 * restore a snapshot and, on the completing thread, either shows it through the subclass's
 * showSnapshot or brings the refresh controls back. Progress arrives as ClientConnectionModel
 * events on a shared event bus, filtered by viewKey, and drives the progress bar. Callbacks and
 * event handlers take the Vaadin session lock before touching components.
 */
package controlcenter.view;

import app.ui.pagination.AbstractTab;

import config2.ConfigReader;

import app.core.UiUtils;

import retainedhandlers.ClientConnectionModel;

import app.widget.NoSnapshotLabel;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import app.widget.HelpButton;

import com.google.common.eventbus.Subscribe;

import dashboard.DashboardItem;

import app.core.ViewContentLoader;

import app.widget.HeaderBar;

import storage.DataDirectory;

import controlcenter.model.CountingEventBus;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;

public abstract class SnapshotView<K extends Comparable<K>, V extends DashboardItem> extends BaseView {


    /**
     * Resolved once from the data directory at construction.
     */
    @NotNull protected final File storageDir;
    /**
     * Holds the snapshot data and paging state, and is also the component that renders the page
     * controls.
     */
    @NotNull protected final AbstractTab<K, V> store;
    @NotNull protected final Label snapshotInfo;
    /**
     * Read once from configuration in the constructor, so later configuration changes are not
     * seen.
     */
    protected final long minDiskSpace;
    private final CountingEventBus eventBus;
    /**
     * Compared with each progress event's view key, so several views can share one event bus.
     */
    private final String viewKey;
    /**
     * Its first component is the top controls layout, which load hides and shows by index 0.
     */
    public CssLayout contentLayout;
    protected HorizontalLayout snapshotLayout;
    protected HelpButton snapshotComponent;
    protected Button refreshButton;
    protected Label refreshInfoLabel;
    protected Label statusLabel;
    protected HorizontalLayout loadingRefreshLayout;
    /**
     * Replaced each time createLoadingLayout runs, including the call made by createRootLayout.
     */
    protected VerticalLayout loadingLayout;
    protected ProgressBar loadingProgressBar;
    protected CssLayout rootLayout;
    /**
     * load tolerates null here; onLoadProgress and showCreationError expect it to be set.
     */
    protected UI ui;
    protected VerticalLayout viewLayout;

    public SnapshotView(final @NotNull HeaderBar sessionData,
                        final @NotNull ViewContentLoader contentLoader,
                        final @NotNull ListeningExecutorService executor,
                        final @NotNull DataDirectory dataDirectory,
                        final @NotNull AbstractTab<K, V> store,
                        final @NotNull NoSnapshotLabel snapshotInfo,
                        final @NotNull String viewKey,
                        final @NotNull ConfigReader configReader,
                        final @NotNull CountingEventBus eventBus) {

        super(sessionData, contentLoader, executor);
        this.eventBus = eventBus;

        this.store = store;
        this.snapshotInfo = snapshotInfo;
        this.viewKey = viewKey;

        this.storageDir = dataDirectory.getDirectory();
        this.minDiskSpace = configReader.getLong("control-center.information.persistence.min.disk.space");

    }


    // replaces the top content with a horizontal layout holding snapshot info, refresh info and refresh button
    public void buildHorizontalTopLayout() {
        // Requires initSnapshotLayout to have run; refreshInfoLabel is hidden in this compact
        // form.
        final HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setMargin(false);
        layout.setSpacing(false);
        layout.setStyleName("hmq-content-client-top-horizontal");
        refreshInfoLabel.setVisible(false);

        // Adding moves snapshotComponent into snapshotLayout and takes it out of any other parent,
        // such as loadingRefreshLayout, since a Vaadin component has one parent.
        snapshotLayout.addComponent(snapshotComponent);

        layout.addComponent(snapshotLayout);
        layout.addComponent(refreshInfoLabel);
        layout.addComponent(refreshButton);
        // Clearing first keeps the new horizontal layout at index 0, which load relies on.
        contentLayout.removeAllComponents();
        contentLayout.addComponent(layout);
    }

    @Override
    public void detach() {
        // Unregister so that progress events stop reaching a view that is no longer attached. A view
        // left before its (asynchronous) buildView registered it is not on the bus.
        try {
            eventBus.unregister(this);
        } catch (final IllegalArgumentException e) {
            // not registered
        }
        super.detach();
    }

    /**
     * Load snapshot (if exists) and show it, otherwise show the refresh button again
     */
    @NotNull
    public ListenableFuture<Void> load(final boolean enableRetry) {
        // Completed only after the UI has been updated, or at once when there is no UI or session
        // to update.
        final SettableFuture<Void> future = SettableFuture.create();
        // hide the top layout with the refresh button
        contentLayout.getComponent(0).setVisible(false);

        /* Try to restore from snapshot */
        final ListenableFuture<Boolean> snapshotRestored = store.restoreSnapshot(enableRetry);
        // directExecutor runs the callback on whichever thread completes the restore, hence the
        // explicit session lock below.
        Futures.addCallback(
                snapshotRestored,
                new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(@Nullable final Boolean result) {
                        // With no UI or no session there is nothing to update, but the future
                        // still completes normally.
                        if (ui == null) {
                            future.set(null);
                            return;
                        }

                        final VaadinSession session = ui.getSession();
                        if (session == null) {
                            future.set(null);
                            return;
                        }

                        session.lock();
                        try {
                            // Null is treated like true, so only an explicit false brings the
                            // refresh controls back.
                            if (result == null || result) {
                                /* Show restored snapshot and info */
                                showSnapshot();
                            } else {
                                /* Display update button */
                                contentLayout.getComponent(0).setVisible(true);
                                /* Loading is finished */
                                loadingLayout.setVisible(false);
                            }
                        } finally {
                            session.unlock();
                        }
                        // Completed after the lock is released, so listeners on the future do not
                        // run while it is held.
                        future.set(null);
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable throwable) {
                        // Restore failures reach the caller through the future; the UI is left as
                        // it is, with the top layout hidden.
                        future.setException(throwable);
                    }
                },
                MoreExecutors.directExecutor());

        return future;

    }

    public void addSnapshotComponentToLoadingLayout() {
        // Moves snapshotComponent under the loading info; buildHorizontalTopLayout moves it back.
        loadingRefreshLayout.addComponent(snapshotComponent);
    }


    /*
     * abstract methods
     */
    @NotNull
    protected abstract Button.ClickListener createRefreshListener();
    @NotNull
    protected abstract Label createStatusLabel();
    @NotNull
    protected abstract Label createRefreshInfoLabel();
    protected abstract void showSnapshot();
    @NotNull
    protected abstract Label createLoadingTimeInfo();
    @NotNull
    protected abstract Label createLoadingInfo();

    public abstract void reload();
    @NotNull
    public abstract String formatTimestamp(@NotNull final String timestamp);


    /*
     * Common methods
     */
    public void initSnapshotLayout() {
        // Each call creates a new contentLayout whose single child is the vertical top layout:
        // snapshot info and component, refresh info, then the refresh button.
        contentLayout = new CssLayout();
        contentLayout.setSizeFull();
        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setStyleName("hmq-content-client-top-vertical");
        layout.setSpacing(true);
        layout.setMargin(false);

        // Both labels come from subclass factories; statusLabel stays null until this runs, which
        // is why getStatusLabel is nullable.
        statusLabel = createStatusLabel();
        refreshInfoLabel = createRefreshInfoLabel();

        refreshInfoLabel.setStyleName("hmq-clients-refresh-info");
        refreshInfoLabel.setSizeUndefined();
        refreshButton = new Button(" Refresh Snapshot");
        refreshButton.setIcon(FontAwesome.REFRESH);
        refreshButton.setStyleName("hmq-clients-refresh-button");
        refreshButton.addClickListener(createRefreshListener());
        // The store gets the same button instance that carries the subclass's click listener.
        store.setRefreshButton(refreshButton);

        snapshotLayout = new StyledHorizontalLayout();
        snapshotLayout.setStyleName("hmq-clients-snapshot-info");
        snapshotLayout.setSpacing(false);
        snapshotLayout.setMargin(false);

        snapshotLayout.addComponent(snapshotInfo);
        snapshotLayout.addComponent(snapshotComponent);

        layout.addComponent(snapshotLayout);
        layout.addComponent(refreshInfoLabel);
        layout.addComponent(refreshButton);

        contentLayout.addComponent(layout);
    }

    protected void setupPagination(final @NotNull String idPrefix) {
        // viewLayout is used directly, so it must already exist, for example by calling
        // getViewLayout first.
        store.setSortDirection(SortDirection.ASCENDING);
        store.setIdPrefix(idPrefix);
        store.setView(this);
        store.setContainer(viewLayout);
        store.setOptions(true, true);
        // build must follow the setters above; the page and item counts read below are those after
        // building.
        store.build();

        store.setStyleName("hmq-pagination");
        store.setSpacing(false);
        // The page bar is added only when there is more than one page; the content component is
        // added either way. The page size selector shows from 10 items, so with 9 items it is
        // hidden.
        if (store.getPageCount() > 1) {
            viewLayout.addComponent(store);
        }
        viewLayout.addComponent(store.getContentComponent());

        // hide page size selector if less than 10 items
        store.getPageSizeSelector().setVisible(store.getItemCount() >= 10);
    }

    protected void showSnapshotInfo() {
        // Falls back to the current time when the store has no snapshot time, so the info reads as
        // just taken.
        final String timestamp = UiUtils.formatRelativeTime(store.getSnapshotTime() != null ? store.getSnapshotTime() : LocalDateTime.now());
        snapshotInfo.setValue(formatTimestamp(timestamp));
        snapshotInfo.setVisible(true);

        // Switches the top controls to their horizontal form before the loading layout is hidden
        // and the list is shown.
        buildHorizontalTopLayout();
        loadingProgressBar.setEnabled(false);
        loadingLayout.setVisible(false);
        viewLayout.setVisible(true);

        // ui may be null or detached here, and in either case nothing is pushed.
        if (ui != null && ui.isAttached()) {
            ui.push();
        }
    }

    @Subscribe
    public void onLoadProgress(final ClientConnectionModel model) {
        // Events for other views on the same bus are ignored.
        if (!model.getViewKey().equals(viewKey)) {
            return;
        }

        if (!ui.isAttached()) {
            return;
        }

        // The progress bar receives this unrounded fraction; the rounded values below only decide
        // whether to update.
        final float percentage = (float) model.getCurrent() / (float) model.getTotal(); //progress as a fraction
        final BigDecimal factor = BigDecimal.valueOf(100); //factor for turning the fraction into whole percent
        // Rounds up to two places, then converts to whole percent. With 1000 items, item 11 gives
        // 0.011, then 0.02, then 2, while item 10 gives 1, so the bar updates; item 12 also gives
        // 2, so it is skipped.
        final float rounded = BigDecimal.valueOf(percentage).setScale(2, RoundingMode.UP).multiply(factor).intValue();
        final float oldPercentage = (float) (model.getCurrent() - 1) / (float) model.getTotal();
        final float rounded2 = BigDecimal.valueOf(oldPercentage).setScale(2, RoundingMode.UP).multiply(factor).intValue();

        if (rounded == rounded2) { //No need to update the progress bar if the difference is less than 1%
            return;
        }

        // update the ui live
        final VaadinSession session = ui.getSession();
        // Events arrive on whatever thread posts to the bus, so the bar is changed under the
        // session lock.
        session.lock();
        try {
            loadingProgressBar.setIndeterminate(false); //Set to ensure that the progress is properly displayed after a first incremental update
            loadingProgressBar.setValue(percentage);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * Returns quietly without a session; otherwise puts an error message in the view layout,
     * attaches that layout to rootLayout and shows it in place of the loading layout.
     */
    public void showCreationError() {

        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }

        session.lock();
        try {
            viewLayout.addComponent(new Label("Creation of view failed. Please reload page"));
            rootLayout.addComponents(viewLayout);
            loadingLayout.setVisible(false);
            viewLayout.setVisible(true);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    @NotNull
    @Override
    public VerticalLayout createLoadingLayout() {
        // Every call builds a new loading layout and overwrites loadingLayout, loadingProgressBar
        // and loadingRefreshLayout, so later updates reach only the newest one.
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        final HorizontalLayout loading = new StyledHorizontalLayout();
        loading.setStyleName("hmq-loading-progress-bar-layout");
        loading.setSizeUndefined();
        loadingProgressBar = new ProgressBar();
        loadingProgressBar.setStyleName("hmq-loading-progress-bar");
        // Starts disabled and indeterminate at 0; the first progress event that changes the
        // rounded percentage switches it to determinate.
        loadingProgressBar.setEnabled(false);
        loadingProgressBar.setIndeterminate(true);
        loadingProgressBar.setValue(0f);
        loading.addComponent(loadingProgressBar);

        /*
         * create refresh info
         */
        loadingRefreshLayout = new StyledHorizontalLayout();
        loadingRefreshLayout.setStyleName("hmq-loading-refresh-info");
        final Label loadingInfo = createLoadingInfo();
        final Label loadingTimeInfo = createLoadingTimeInfo();
        // Only loadingInfo goes in this row; loadingTimeInfo is added below it as a separate row.
        loadingRefreshLayout.addComponent(loadingInfo);

        loadingTimeInfo.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(loading, loadingRefreshLayout, loadingTimeInfo);
        return loadingLayout;
    }

    @NotNull
    public AbstractTab<K, V> getStore() {
        return store;
    }

    @NotNull
    public Label getSnapshotInfo() {
        return snapshotInfo;
    }

    public long getMinDiskSpace() {
        return minDiskSpace;
    }

    @Nullable
    public Label getStatusLabel() {
        return statusLabel;
    }

    @NotNull
    public File getStorageDir() {
        return storageDir;
    }

    @NotNull
    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        // Built at most once through this path, unlike createLoadingLayout, which always builds a
        // new one.
        if (loadingLayout == null) {
            createLoadingLayout();
        }
        return loadingLayout;
    }

    @NotNull
    @Override
    public VerticalLayout getViewLayout() {
        // Created lazily, so setupPagination and the subclasses share one instance.
        if (viewLayout == null) {
            viewLayout = new StyledVerticalLayout();
        }
        return viewLayout;
    }

    @NotNull
    public ProgressBar getLoadingProgressBar() {
        // Building the whole loading layout also assigns loadingProgressBar, so the returned bar
        // is not null.
        if (loadingProgressBar == null) {
            createLoadingLayout();
        }
        return loadingProgressBar;
    }
}
