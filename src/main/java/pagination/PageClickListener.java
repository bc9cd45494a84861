/*
 * Jumps a pager to the page number fixed at construction, converts that number into an entry
 * offset, and marks the clicked button selected.
 */
package pagination;

import app.ui.pagination.Pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Button;

public class PageClickListener implements Button.ClickListener {

    private final int pageNumber;
    @NotNull
    private final Pagination<?, ?> pager;

    public PageClickListener(int pageNumber, @NotNull Pagination<?, ?> pager) {
        this.pageNumber = pageNumber;
        this.pager = pager;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        final int maxPerPage = pager.getMaxPerPage();
        //clicked page 2 -> 2x50 - 50 => 50
        final int beginIndex = (maxPerPage * pageNumber) - maxPerPage;
        final int totalEntries = pager.getTotalEntries();
        pager.setCurrentPage(beginIndex);
        // The info end is start plus page size and is not clipped to the total. Navigation is
        // rebuilt around the page number before the clicked button is marked, so the mark stays
        // after clearSelection.
        pager.updateInfo(beginIndex + 1, beginIndex + maxPerPage, totalEntries, pageNumber);
        pager.refresh(false);
        pager.clearSelection();
        pager.updateNavigation(pageNumber);
        event.getButton().addStyleName("selected");
    }

}
