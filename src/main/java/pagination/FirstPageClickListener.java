/*
 * Jumps a pager to its first page: the entry offset goes to 0, the info text and rows are
 * refreshed, previous is disabled and next enabled, and the first button is marked selected.
 */
package pagination;

import app.ui.pagination.Pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.ui.Button;

public class FirstPageClickListener implements Button.ClickListener {

    @NotNull
    private final Pagination<?, ?> pager;
    public FirstPageClickListener(@NotNull Pagination<?, ?> pager) {
        this.pager = pager;
    }

    @Override
    public void buttonClick(@Nullable Button.ClickEvent event) {
        final int maxPerPage = pager.getMaxPerPage();
        final Button firstPageButton = pager.getFirstButton();
        final int totalEntries = pager.getTotalEntries();
        final boolean compact = pager.isCompact();
        final int maxPages = pager.getPageCount();
        final int pageSize = maxPerPage;
        // Returns at once when the first button's style name contains "selected", which is the
        // mark this method itself sets once the first page is shown.
        if (firstPageButton.getStyleName().contains("selected")) {
            return;
        }
        final int currentPageCount = 0;
        // The pager's current page is an entry offset, not a page index. The window end is clipped
        // to the total, so 30 entries at 50 per page shows entries 1 to 30.
        final int currentWindowSize = Math.min(currentPageCount + pageSize, totalEntries);
        pager.setCurrentPage(currentPageCount);
        pager.updateInfo(currentPageCount + 1, currentWindowSize, totalEntries, maxPages);
        pager.refresh(false);
        pager.getPrevButton().setEnabled(false);
        pager.getNextButton().setEnabled(true);
        pager.clearSelection();
        firstPageButton.addStyleName("selected");
        // In compact mode only the first button is marked; otherwise page button 1 is highlighted
        // as well.
        if (!compact) {
            pager.highlightPage(1);
        }
    }
}
