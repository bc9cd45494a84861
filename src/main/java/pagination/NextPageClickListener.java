/*
 * Advances a pager by one page of entries. It clamps at the last full window and marks the page
 * reached: the last button on the final page, otherwise the numbered page.
 */
package pagination;

import app.ui.pagination.Pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Button;

public class NextPageClickListener implements Button.ClickListener {

    @NotNull
    private final Pagination<?, ?> pager;

    public NextPageClickListener(@NotNull Pagination<?, ?> pager) {
        this.pager = pager;
    }

    @Override
    public void buttonClick(@NotNull Button.ClickEvent event) {
        final int currentPage = pager.getCurrentPage();
        final int maxPerPage = pager.getMaxPerPage();
        final Button previousPageButton = pager.getPrevButton();
        final int totalEntries = pager.getTotalEntries();
        final boolean compact = pager.isCompact();
        final int maxPages = pager.getPageCount();
        // The current page is an entry offset. Once it reaches the total minus one page size, the
        // next offset is pinned there instead of advancing.
        final boolean isLastPage = currentPage >= (totalEntries - maxPerPage);
        final int currentPageCount = isLastPage ? totalEntries - maxPerPage : currentPage + maxPerPage;
        // Example with 175 entries at 50 per page: from offset 50 the next offset is 100, and 100
        // < 125, so this is page 100/50 + 1 = 3. From offset 100 the next offset is 150 >= 125, so
        // this is the last page and its number comes from getPageCount.
        final boolean isConjunctPage = currentPageCount >= totalEntries - maxPerPage;
        final int totalPageVolume = isConjunctPage ? maxPages : (currentPageCount / maxPerPage + 1);
        pager.clearSelection();
        final int currentWindowSize = Math.min(currentPageCount + maxPerPage, totalEntries);
        pager.updateInfo(currentPageCount + 1, currentWindowSize, totalEntries, totalPageVolume);
        pager.setCurrentPage(currentPageCount);
        pager.refresh(false);
        // Leaving the first page always makes previous usable again.
        if (!(previousPageButton.isEnabled())) {
            previousPageButton.setEnabled(true);
        }
        if (isConjunctPage) {
            pager.getNextButton().setEnabled(false);
            pager.getLastButton().addStyleName("selected");
        } else if (compact) {
            // In compact mode the page button at index totalPageVolume is marked directly;
            // otherwise highlightPage does it below.
            pager.getPageButtons().get(totalPageVolume).addStyleName("selected");
        }
        if (!compact && !isConjunctPage) {
            pager.highlightPage(totalPageVolume);
        }
    }
}
