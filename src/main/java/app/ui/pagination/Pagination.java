/*
 * Contract between a paging bar and the parts that drive it, such as click listeners and grids. It
 * exposes filter and sort state, page position and size, the navigation buttons, and the refresh,
 * highlight and navigation updates. In AbstractPagination, refresh goes through session-backed
 * state.
 */
package app.ui.pagination;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import dashboard.DashboardItem;

import java.time.LocalDateTime;
import java.util.Map;

public interface Pagination<K extends Comparable<K>, T extends DashboardItem> {

    @NotNull ClientGridBase<T> getGrid();

    @NotNull
    Map<String, Object> getFilters();

    void setFilters(@NotNull Map<String, Object> filters);

    @NotNull
    String getSortField();

    void setSortField(@NotNull String sortField);

    /**
     * Declared nullable, so callers working through this interface have to handle a missing
     * direction.
     */
    @Nullable
    SortDirection getSortDirection();

    void setSortDirection(@NotNull SortDirection direction);

    @NotNull
    ListenableFuture<Void> refresh(final boolean keepPage);

    @NotNull
    ListenableFuture<Void> refreshAsync(final boolean keepPage, final boolean restore);

    void setTimestamp(final @Nullable LocalDateTime timestamp);

    int getCurrentPage();

    void setCurrentPage(final int page);

    int getMaxPerPage();

    boolean isCompact();

    void clearSelection();

    int getTotalEntries();

    int getPageCount();

    void update(final boolean keepPage);

    void updateInfo(final int currentFirstEntry, final int currentLastEntry, final int totalEntries, final int currentPage);

    @NotNull
    Button getNextButton();

    @NotNull
    Button getPrevButton();

    @NotNull
    Button getFirstButton();

    @NotNull
    Button getLastButton();

    @NotNull
    Map<Integer, Button> getPageButtons();

    void highlightPage(final int buttonId);

    /**
     * AbstractPagination reads the argument as a 1-based page number, compared against 1 and
     * getPageCount.
     */
    void updateNavigation(final int buttonId);
}
