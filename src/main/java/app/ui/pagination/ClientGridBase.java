package app.ui.pagination;

import com.vaadin.ui.Grid;

/**
 * A grid showing one page of a paged table. Its header buttons show the sort column and
 * direction, its filter row the active filters.
 *
 * @param <T> the row type
 */
public abstract class ClientGridBase<T> extends Grid<T> {

    /**
     * Shows the tab's current sort column and direction on the header buttons.
     */
    public abstract void updateSortIcons();

    /**
     * Sets the filter fields to the tab's current filters.
     */
    public abstract void restoreFilterState();

    /**
     * Empties the filter fields.
     */
    public abstract void clearFilter();
}
