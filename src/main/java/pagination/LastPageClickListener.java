/*
 * Jumps a pager to the entry offset of its last page, refreshes the info text and rows, enables
 * only the previous button and marks the last button selected.
 */
package pagination;

import app.ui.pagination.Pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Button;

public class LastPageClickListener implements Button.ClickListener {

    @NotNull
    private final Pagination<?, ?> pager;

    public LastPageClickListener(@NotNull Pagination<?, ?> pager) {
        this.pager = pager;
    }

    @Override
    public void buttonClick(@NotNull Button.ClickEvent event) {
        final int maxPerPage = pager.getMaxPerPage();
        final Button lastPageButton = pager.getLastButton();
        final int totalEntries = pager.getTotalEntries();
        final boolean compact = pager.isCompact();
        final int maxPages = pager.getPageCount();
        final int pageSize = maxPerPage;
        if (lastPageButton.getStyleName().contains("selected")) {
            return;
        }
        // Start offset of the last page. With 120 entries at 50 per page the remainder is 20, so
        // the offset is 100; with 100 entries the remainder is 0, so the offset is 50. A page size
        // of zero throws ArithmeticException here.
        final int currentPageCount = totalEntries % pageSize > 0 ? totalEntries - totalEntries % pageSize : totalEntries - pageSize;
        // Example: 100 + 50 >= 120, so the info ends at entry 120.
        final int currentWindowSize = currentPageCount + pageSize >= totalEntries ? totalEntries : pageSize;
        pager.updateInfo(currentPageCount + 1, currentWindowSize, totalEntries, maxPages);
        pager.setCurrentPage(currentPageCount);
        pager.refresh(false);
        pager.getPrevButton().setEnabled(true);
        pager.getNextButton().setEnabled(false);
        pager.clearSelection();
        lastPageButton.addStyleName("selected");
        if (!compact) {
            pager.highlightPage(maxPages);
        }
    }
}
