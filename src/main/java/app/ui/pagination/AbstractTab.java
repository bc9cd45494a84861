package app.ui.pagination;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import controlcenter.model.CountingEventBus;
import controlcenter.view.SnapshotView;
import dashboard.DashboardItem;
import repository.ClientRepository;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A paged table over one snapshot of the repository: the paging bar (this component) and the grid
 * that shows the current page. Sorting, filters and the page size are kept in the session by
 * AbstractPagination; each load asks the repository for the count and the current page.
 *
 * @param <K> the sort key type of the items
 * @param <V> the item type
 */
public abstract class AbstractTab<K extends Comparable<K>, V extends DashboardItem> extends AbstractPagination<K, V> {

    protected final @NotNull ClientRepository<V> repository;

    /**
     * The view showing this table; it tells the user name of a UI. Null until setView.
     */
    protected @Nullable SnapshotView<K, V> userResolver;

    private @Nullable ClientGridBase<V> grid;
    private @Nullable VerticalLayout container;
    private @Nullable Button refreshButton;
    private @Nullable LocalDateTime snapshotTime;
    private @NotNull String idPrefix = "";
    private boolean showPageSizeSelector = true;
    private boolean showInfo = true;

    public AbstractTab(
            final @NotNull ClientRepository<V> repository,
            final @NotNull CountingEventBus eventBus,
            final @NotNull String prefix) {
        super(prefix, eventBus, new HashMap<>());
        this.repository = repository;
    }

    /**
     * @return a new grid for this table.
     */
    public @NotNull ClientGridBase<V> createView() {
        return getGrid();
    }

    /**
     * Builds the grid and the paging bar; the view adds them to its layout.
     */
    public void build() {
        grid = createView();
        setId(idPrefix + "-pagination");
        getPageSizeSelector().setVisible(showPageSizeSelector);
        getInfoLabel().setVisible(showInfo);
        render();
        grid.restoreFilterState();
        grid.updateSortIcons();
        // fills the grid with the first page of the snapshot
        refreshAsync(true, true);
    }

    /**
     * Tells whether the repository holds a snapshot to show; build() then shows its first page.
     * On the refresh path (enableRetry false) a missing snapshot is taken first.
     *
     * @return a future with true when there is a snapshot, false when there is none yet.
     */
    public @NotNull ListenableFuture<Boolean> restoreSnapshot(final boolean enableRetry) {
        if (!enableRetry && !repository.isLoaded()) {
            return refreshAsync(false);
        }
        return Futures.immediateFuture(repository.isLoaded());
    }

    /**
     * Takes a new snapshot.
     *
     * @return a future with true once the new snapshot is stored.
     */
    public @NotNull ListenableFuture<Boolean> refreshAsync(final boolean keepPage) {
        if (refreshButton != null) {
            refreshButton.setEnabled(false);
        }
        // taken here, on the clicking thread: the reload completes on a thread without a current UI
        final UI ui = getCurrentUI();
        final ListenableFuture<Boolean> result = Futures.transform(repository.reload(), ignored -> {
            snapshotTime = LocalDateTime.now();
            return true;
        }, MoreExecutors.directExecutor());
        result.addListener(() -> {
            if (refreshButton != null) {
                final VaadinSession session = ui == null ? null : ui.getSession();
                if (session != null) {
                    session.lock();
                    try {
                        refreshButton.setEnabled(true);
                    } finally {
                        session.unlock();
                    }
                }
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    @Override
    protected @NotNull ListenableFuture<Void> loadEntries(final boolean keepPage) {
        if (!keepPage) {
            setCurrentPage(0);
        }
        final Map<String, Object> currentFilters = new HashMap<>(getFilters());
        final String currentSortField = getSortField().isEmpty() ? null : getSortField();
        final ListenableFuture<Integer> count = repository.count(currentFilters);
        return Futures.transformAsync(count, total -> {
            final int totalEntries = total == null ? 0 : total;
            // A page beyond the end (after a filter or a new snapshot) falls back to the first one.
            if (getCurrentPage() >= totalEntries) {
                setCurrentPage(0);
            }
            final int page = getCurrentPage() / getMaxPerPage();
            return Futures.transform(
                    repository.getPage(getCurrentPage(), getMaxPerPage(), currentSortField, getSortDirection(), currentFilters),
                    items -> {
                        showPage(items, totalEntries, page);
                        return null;
                    }, MoreExecutors.directExecutor());
        }, MoreExecutors.directExecutor());
    }

    private void showPage(final @Nullable List<V> items, final int totalEntries, final int page) {
        final UI ui = getCurrentUI();
        final VaadinSession session = ui == null ? null : ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            setTotalEntries(totalEntries);
            update(true);
            if (grid != null) {
                grid.setItems(items == null ? List.of() : items);
                grid.updateSortIcons();
            }
            updateInfo(page * getMaxPerPage() + 1, (page + 1) * getMaxPerPage(), totalEntries, page + 1);
            updateNavigation(page + 1);
            if (container != null && getPageCount() > 1 && container.getComponentIndex(this) == -1) {
                container.addComponent(this, 0);
            }
            if (ui.isAttached()) {
                ui.push();
            }
        } finally {
            session.unlock();
        }
    }

    @Override
    public void setFilters(final @NotNull Map<String, Object> filters) {
        super.setFilters(filters);
        refreshAsync(false, false);
    }

    /**
     * @return the current filters with their values as text.
     */
    public @NotNull Map<String, String> getFilterValues() {
        final Map<String, String> values = new HashMap<>();
        getFilters().forEach((key, value) -> values.put(key, value == null ? null : value.toString()));
        return values;
    }

    @Override
    public @NotNull ClientGridBase<V> getGrid() {
        return grid;
    }

    @Override
    public @Nullable ClientGridBase<V> getGrid2() {
        return grid;
    }

    @Override
    public UI getCurrentUI() {
        if (userResolver != null && userResolver.getUI() != null) {
            return userResolver.getUI();
        }
        return getUI() != null ? getUI() : UI.getCurrent();
    }

    public @Nullable SnapshotView<K, V> getView() {
        return userResolver;
    }

    public void setView(final @NotNull SnapshotView<K, V> view) {
        this.userResolver = view;
    }

    public void setContainer(final @NotNull VerticalLayout container) {
        this.container = container;
    }

    public void setRefreshButton(final @NotNull Button refreshButton) {
        this.refreshButton = refreshButton;
    }

    public void setIdPrefix(final @NotNull String idPrefix) {
        this.idPrefix = idPrefix;
    }

    /**
     * @param showPageSizeSelector whether the page size selector shows
     * @param showInfo             whether the entries info shows
     */
    public void setOptions(final boolean showPageSizeSelector, final boolean showInfo) {
        this.showPageSizeSelector = showPageSizeSelector;
        this.showInfo = showInfo;
    }

    public @NotNull Component getContentComponent() {
        return grid;
    }

    public @NotNull ComboBox<Integer> getPageSizeSelector() {
        return getMaxPerPageDropdown();
    }

    public @NotNull Component getPageControls() {
        return this;
    }

    public int getItemCount() {
        return getTotalEntries();
    }

    public @Nullable LocalDateTime getSnapshotTime() {
        return snapshotTime;
    }

    public @NotNull LocalDateTime getLastUpdate() {
        return snapshotTime != null ? snapshotTime : LocalDateTime.now();
    }

    @Override
    public void setTimestamp(final @Nullable LocalDateTime timestamp) {
        this.snapshotTime = timestamp;
    }
}
