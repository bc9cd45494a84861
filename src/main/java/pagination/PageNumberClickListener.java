/*
 * Jumps a pager to the page named by the clicked button's caption, turns that page into an entry
 * offset, and refreshes the info text, the rows and the navigation.
 */
package pagination;

import app.ui.pagination.Pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Button;

public class PageNumberClickListener implements Button.ClickListener {

    private final int pageNumber;
    @NotNull
    private final Pagination<?, ?> pager;

    public PageNumberClickListener(int pageNumber, @NotNull Pagination<?, ?> pager) {
        this.pageNumber = pageNumber;
        this.pager = pager;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The caption must be a decimal integer, otherwise parseInt throws NumberFormatException.
        // The caption's page drives the offset, the highlight and the info, while the stored
        // pageNumber only feeds updateNavigation.
        final int page = Integer.parseInt(event.getButton().getCaption());
        final int maxPerPage = pager.getMaxPerPage();
        final int totalEntries = pager.getTotalEntries();
        // The selection is cleared before highlighting, so only this page stays marked.
        pager.clearSelection();
        pager.highlightPage(page);
        //clicked page 2 -> 2x50=100 - 50 => 50
        final int newPage = (maxPerPage * page) - maxPerPage;
        pager.setCurrentPage(newPage);
        pager.updateInfo(newPage + 1, newPage + maxPerPage, totalEntries, page);
        pager.refresh(false);
        pager.updateNavigation(pageNumber);
    }

}
