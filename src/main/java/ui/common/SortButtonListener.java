/*
 * Handles clicks on the column sort buttons of a paginated table, where each button carries its
 * column name as data. Clicking the current column flips the direction, and clicking another
 * column sorts it ascending. The table is then refreshed.
 */
package ui.common;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;

import app.ui.pagination.Pagination;

public class SortButtonListener implements Button.ClickListener {

    private static final int DEBOUNCE_MILLIS = 250;

    @NotNull
    private final Pagination<?, ?> table;

    @Nullable
    private String sortColumn;

    /**
     * Starts at construction time, so clicks within 250 ms of creating the listener are ignored
     * too.
     */
    private long lastClickTime = System.currentTimeMillis();

    public SortButtonListener(@NotNull final Pagination<?, ?> table) {
        this.table = table;

        this.sortColumn = table.getSortField();
    }

    @Override
    public void buttonClick(@NotNull final Button.ClickEvent e) {

        // Clicks less than 250 ms after the last accepted click are dropped; one at 100 ms is
        // ignored and one at 300 ms is handled.
        if (System.currentTimeMillis() - lastClickTime < DEBOUNCE_MILLIS) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        // The button data must be a String or null; any other type throws ClassCastException.
        final String buttonSortColumn = (String) e.getButton().getData();
        final SortDirection dir;

        if (buttonSortColumn != null && buttonSortColumn.equals(table.getSortField())) {

            if (table.getSortDirection() == SortDirection.ASCENDING) {
                dir = SortDirection.DESCENDING;
            } else {
                // Any direction other than ascending, including none, becomes ascending.
                dir = SortDirection.ASCENDING;
            }
            sortColumn = table.getSortField();

        } else {
            // A button without data sets a null sort field.
            sortColumn = buttonSortColumn;
            dir = SortDirection.ASCENDING;
        }

        table.setSortField(sortColumn);
        table.setSortDirection(dir);

        table.refresh(true);
    }
}
