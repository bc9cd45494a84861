/*
 * Steps a pager back one page of entries, stops at offset 0, and re-enables next. It marks the
 * first button on the first page and the numbered page otherwise.
 */
package pagination;

import app.ui.pagination.Pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Button;

public class PreviousPageClickListener implements Button.ClickListener {

    @NotNull
    private final Pagination<?, ?> pager;

    public PreviousPageClickListener(@NotNull Pagination<?, ?> pager) {
        this.pager = pager;
    }

    @Override
    public void buttonClick(@NotNull Button.ClickEvent event) {
        final int currentPage = pager.getCurrentPage();
        final int maxPerPage = pager.getMaxPerPage();
        final boolean compact = pager.isCompact();
        // An offset at or below one page size lands on the first page. Example at 50 per page:
        // from offset 50 the start becomes 0 and the page 1. From offset 100 the start becomes 50,
        // the page 50/50 + 1 = 2, and the info shows entries 51 to 100.
        final boolean isConjunctPage = currentPage <= maxPerPage;
        final int currentPageCount = (isConjunctPage) ? 0 : (currentPage - maxPerPage);
        final int totalPageVolume = (isConjunctPage ? 1 : ((currentPageCount / maxPerPage) + 1));
        // The end is start plus page size and is not clipped to the total entries.
        final int currentWindowSize = currentPageCount + maxPerPage;
        pager.clearSelection();
        pager.setCurrentPage(currentPageCount);
        pager.updateInfo(currentPageCount + 1, currentWindowSize, pager.getTotalEntries(), totalPageVolume);
        pager.refresh(false);
        pager.getNextButton().setEnabled(true);
        // On the first page, previous is disabled and the first button is marked. On any other
        // page the button for totalPageVolume is marked, directly in compact mode and through
        // highlightPage otherwise.
        if (isConjunctPage) {
            pager.getPrevButton().setEnabled(false);
            pager.getFirstButton().addStyleName("selected");
        }
        if (!compact && !isConjunctPage) {
            pager.highlightPage(totalPageVolume);
        } else if (compact && !isConjunctPage) {
            pager.getPageButtons().get(totalPageVolume).addStyleName("selected");
        }
    }
}
