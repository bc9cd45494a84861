/*
 * Base for a horizontal paging bar. It holds page, page-size, filter and sort state, builds the
 * navigation buttons, the info label and the page-size dropdown, and leaves the actual loading to
 * subclasses through loadEntries. refreshAsync first copies that state to or from the Vaadin
 * session under the session lock, then chains loadEntries. When restoring without keeping the
 * page, it then recomputes the buttons and jumps to page one. render must run once to add the
 * components and listeners. update derives pageCount from totalEntries, set through
 * setTotalEntries, and maxPerPage. Session attributes are keyed by prefix, so each prefix keeps
 * its own stored state.
 */
package app.ui.pagination;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import controlcenter.model.CountingEventBus;
import controlcenter.model.TableName;
import dashboard.DashboardItem;
import pagination.FirstPageClickListener;
import pagination.LastPageClickListener;
import pagination.NextPageClickListener;
import pagination.PageClickListener;
import pagination.PageNumberClickListener;
import pagination.PreviousPageClickListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * In this class K appears only in the Pagination type it implements; T is the item type of the
 * grid returned by getGrid2.
 */
public abstract class AbstractPagination<K extends Comparable<K>, T extends DashboardItem> extends HorizontalLayout
        implements Pagination<K, T> {

    /**
     * Zero-based page index: the constructor, update and the dropdown reset it to 0, while button
     * captions and updateInfo's page argument count from 1.
     */
    protected int currentPage;
    /**
     * True when pageCount is 7 or less, set by updatePageButtons. In that case every page has a
     * fixed button, and showFirstPage skips highlightPage.
     */
    protected boolean compact;
    /**
     * Derived only by computePageCount; it is 0 when there are no entries.
     */
    protected int pageCount;
    protected int totalEntries;

    // Page Buttons and Labels
    @NotNull
    protected final Map<Integer, Button> pageButtons;
    /**
     * HTML label whose whole text updateInfo rewrites; it starts with the no-entries message.
     */
    @NotNull
    protected final Label infoLabel;
    /**
     * Filters given at construction. syncSession compares the live filters against them, so on
     * restore the filter map is written to the session only when it differs from these defaults.
     */
    @NotNull
    private final Map<String, Object> defaultFilters;

    /**
     * Page size, 25 by default. The dropdown offers 10, 25, 50 and 75, and a restore may bring
     * back a stored value.
     */
    protected int maxPerPage;
    @NotNull
    protected final ComboBox<Integer> maxPerPageDropdown;
    @NotNull
    protected final Button nextButton;
    @NotNull
    protected final Button prevButton;
    @NotNull
    protected final Button firstButton;
    @NotNull
    protected final Button lastButton;
    /**
     * Key prefix for every session attribute this class writes. For example, the prefix "retained"
     * gives "retained-filters", "retained-sortfield", "retained-sortDirection" and
     * "retained-maxPerPage". It is also posted as a TableName event.
     */
    @NotNull
    protected final String prefix;
    @NotNull
    private final CountingEventBus eventBus;
    /**
     * Live filter map seeded from defaultFilters. A restore may replace it with the map object
     * held in the session, after which both refer to the same map.
     */
    @NotNull
    protected Map<String, Object> filters = new HashMap<>();
    @NotNull
    protected SortDirection sortDirection = SortDirection.ASCENDING;
    /**
     * An empty field means no sort column has been chosen yet.
     */
    @NotNull
    protected String sortField = "";

    /**
     * Only creates the components: nothing is added to the layout and no listener exists until
     * render runs. The default filters are copied into a fresh map, so later filter edits leave
     * defaultFilters untouched.
     */
    public AbstractPagination(@NotNull final String prefix,
                              @NotNull final CountingEventBus eventBus,
                              @NotNull final Map<String, Object> defaultFilters) {
        this.currentPage = 0;
        this.maxPerPage = 25;
        this.prefix = prefix;
        this.eventBus = eventBus;
        this.defaultFilters = defaultFilters;
        this.filters.putAll(defaultFilters);

        infoLabel = new Label("<font>No Entries Found</font>", ContentMode.HTML);
        maxPerPageDropdown = new ComboBox<>();
        prevButton = new Button("<< Prev");
        // The first button is always captioned "1"; the last button's caption is set later from
        // pageCount.
        firstButton = new Button("1");
        lastButton = new Button();
        nextButton = new Button("Next >>");
        pageButtons = new TreeMap<>();
    }

    /**
     * Same as refreshAsync with restore false: state is written to the session, loadEntries always
     * gets true, and no jump to page one follows.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> refresh(final boolean keepPage) {
        return refreshAsync(keepPage, false);
    }

    @SuppressWarnings("FutureReturnValueIgnored")
    @Override
    @NotNull
    public ListenableFuture<Void> refreshAsync(final boolean keepPage, final boolean restore) {
        // Without a session there is nothing to sync or load, so an already completed future is
        // returned.
        final VaadinSession session = getCurrentUI().getSession();
        if (session == null) {
            return Futures.immediateFuture(null);
        }
        syncSession(restore, session);
        // loadEntries gets false only for keepPage false with restore true. For example, (false,
        // true) loads with false and then resets to page one, while (false, false) loads with true
        // and keeps the page. Because of directExecutor, the continuation runs on the thread that
        // completes the load, or at once if it is already done.
        final ListenableFuture<Void> listenableFuture = Futures.transform(loadEntries(keepPage || !restore), (input) -> {

            // reset to the first page unless the page is kept
            if (!keepPage && restore) {

                try {
                    // The continuation may run after the caller has released the session, so the
                    // lock is taken before touching components. update(true) is used because
                    // update(false) would call refreshAsync(false, true) again and loop.
                    session.lock();

                    // update button sizes
                    update(true);
                    showFirstPage();
                } finally {
                    session.unlock();
                }
            }
            return input;
        }, MoreExecutors.directExecutor());
        return listenableFuture;
    }


    /**
     * Builds the bar in the order dropdown, prev, first, numbered buttons, last, next. The last
     * caption and the visibility come from pageCount, so it must already be computed. Each call
     * adds another set of click and value listeners.
     */
    public void render() {

        final VaadinSession session = getCurrentUI().getSession();
        if (session == null) {
            return;
        }
        try {
            session.lock();

            // With currentPage 0 and 40 entries at 25 per page, the label reads "Entry 1-25 of 40
            // / Page 1 of 2".
            updateInfo(currentPage + 1, maxPerPage, totalEntries, 1);

            // Style the buttons
            styleButtons();

            // Rendering starts on page one, so there is no earlier page to go to.
            prevButton.setEnabled(false);

            // Build pagination
            addComponent(maxPerPageDropdown);
            addComponent(prevButton);
            addComponent(firstButton);

            // Runs after the first three components are added, because addPageButton inserts by
            // index relative to them.
            updatePageButtons();

            setupDropdown();

            bindListeners();

            lastButton.setCaption("" + pageCount);
            addComponent(lastButton);
            addComponent(nextButton);

            // One page or none needs no navigation, so the whole bar is hidden.
            setVisible(pageCount > 1);
        } finally {
            session.unlock();
        }
    }

    // for subclasses only
    @NotNull
    protected abstract ListenableFuture<Void> loadEntries(final boolean keepPage);

    /**
     * On restore, each of the four values is taken from the session when present and stored there
     * when absent. Without restore, all four current values are written. In both cases a TableName
     * event with the prefix is posted while the session is locked.
     */
    protected void syncSession(final boolean restore, final @NotNull VaadinSession session) {
        try {
            session.lock();
            // restore the state of the pagination from the session
            if (restore) {
                // The cast is unchecked, and an empty stored map counts as absent.
                final Map<String, Object> filtermap = (Map<String, Object>) session.getAttribute(prefix + "-filters");
                if (filtermap != null && !filtermap.isEmpty()) {
                    filters = filtermap;
                } else if (!filters.equals(defaultFilters)) { // otherwise store the current filters in the session
                    session.setAttribute(prefix + "-filters", filters);
                }
                final String lastorderBy = (String) session.getAttribute(prefix + "-sortfield");
                if (lastorderBy != null) {
                    sortField = lastorderBy;
                } else {
                    session.setAttribute(prefix + "-sortfield", sortField);
                }
                final SortDirection lastDirection = (SortDirection) session.getAttribute(prefix + "-sortDirection");
                if (lastDirection != null) {
                    sortDirection = lastDirection;
                } else {
                    session.setAttribute(prefix + "-sortDirection", sortDirection);
                }

                final Integer lastMaxPerPage = (Integer) session.getAttribute(prefix + "-maxPerPage");
                if (lastMaxPerPage != null) {
                    maxPerPage = lastMaxPerPage;
                } else {
                    session.setAttribute(prefix + "-maxPerPage", maxPerPage);
                }
            } else {//backup the state of the pagination
                session.setAttribute(prefix + "-filters", filters);
                session.setAttribute(prefix + "-sortfield", sortField);
                session.setAttribute(prefix + "-sortDirection", sortDirection);
                session.setAttribute(prefix + "-maxPerPage", maxPerPage);
            }
            eventBus.postEvent(new TableName(prefix));
        } finally {
            session.unlock();
        }
    }

    /**
     * Puts the controls into the page-one state: next enabled, prev disabled, only the first
     * button marked. Outside compact mode, highlightPage(1) re-captions the five numbered buttons
     * to 2 to 6.
     */
    protected void showFirstPage() {
        nextButton.setEnabled(true);
        prevButton.setEnabled(false);
        clearSelection();
        firstButton.addStyleName("selected");
        if (!compact) {
            highlightPage(1);
        }
        updateInfo(currentPage + 1, maxPerPage, totalEntries, 1);
    }

    private void styleButtons() {
        Objects.requireNonNull(infoLabel).addStyleName("hmq-pagination-pageinfo");
        maxPerPageDropdown.addStyleName("hmq-pagination-max-per-page");
        prevButton.addStyleName("hmq-pagination-button");
        prevButton.addStyleName("hmq-pagination-button-previous");
        firstButton.addStyleName("hmq-pagination-button");
        firstButton.addStyleName("hmq-pagination-button-one");
        firstButton.addStyleName("selected");
        // styleByDigits replaces every style name, so the last-button class is added after it.
        styleByDigits(pageCount, lastButton);
        lastButton.addStyleName("hmq-pagination-button-last");
        nextButton.addStyleName("hmq-pagination-button");
        nextButton.addStyleName("hmq-pagination-button-next");

    }

    /**
     * Chooses a width class by digit count and replaces any style names the button had, "selected"
     * included. For example, 120 gets the small class, 1000 medium, 10000 large, 100000
     * extra-large, and 99 or less the plain button class.
     */
    void styleByDigits(int pageCount, @NotNull final Button b) {
        if (pageCount > 99999) {
            b.setStyleName("hmq-pagination-button-extra-large");
        } else if (pageCount > 9999) {
            b.setStyleName("hmq-pagination-button-large");
        } else if (pageCount > 999) {
            b.setStyleName("hmq-pagination-button-medium");
        } else if (pageCount > 99) {
            b.setStyleName("hmq-pagination-button-small");
        } else {
            b.setStyleName("hmq-pagination-button");
        }
    }

    /**
     * Numbered buttons are rebuilt only when there is more than one page. With keepPage false, it
     * resets to page 0 and calls refreshAsync(false, true), whose completion calls update(true)
     * and showFirstPage; that future is not awaited.
     */
    @Override
    public void update(final boolean keepPage) {
        computePageCount();
        lastButton.setCaption("" + pageCount);

        if (pageCount > 1) {
            lastButton.addStyleName("hmq-pagination-button-last");
            styleByDigits(pageCount, lastButton);
            updatePageButtons();
            setVisible(true);
        } else {
            setVisible(false);
        }

        // unless the page is kept, reset the page counter and reload
        if (!keepPage) {
            setCurrentPage(0);
            refreshAsync(false, true);
        }
    }


    private void bindListeners() {
        prevButton.addClickListener(new PreviousPageClickListener(this));
        nextButton.addClickListener(new NextPageClickListener(this));
        firstButton.addClickListener(new FirstPageClickListener(this));
        lastButton.addClickListener(new LastPageClickListener(this));
    }

    /**
     * Ceiling division: 51 entries at 25 per page give 51/25 = 2 with remainder 1, so 3 pages; 50
     * entries give exactly 2, and 0 entries give 0.
     */
    synchronized protected void computePageCount() {
        pageCount = totalEntries / maxPerPage;
        if (totalEntries % maxPerPage > 0) {
            pageCount++;
        }
    }

    /**
     * refreshes the state of the text-labels
     */
    @Override
    public void updateInfo(final int firstEntry, final int lastEntry, final int total, final int currentPage) {
        // The upper bound is capped at total. For example, (26, 50, 40, 2) with pageCount 2 shows
        // "Entry 26-40 of 40 / Page 2 of 2". A capped value of 0 switches to the no-entries
        // message and hides the dropdown.
        final int lastValue = Math.min(lastEntry, total);
        if (lastValue == 0) {
            setDropdownVisible(false);
            infoLabel.addStyleName("hmq-pagination-no-entries");
            infoLabel.setValue("<font>No Entries Found</font>");
        } else {
            setDropdownVisible(true);
            infoLabel.removeStyleName("hmq-pagination-no-entries");
            infoLabel.setValue("Entry <font>" + firstEntry + "</font>-<font>" + lastValue + "</font> of <font>" +
                                       total + "</font> / Page <font>" + currentPage + "</font> of <font>" +
                                       pageCount + "</font>");
        }
    }

    private void setDropdownVisible(final boolean visible) {
        maxPerPageDropdown.setVisible(visible);
    }

    /**
     * Removes and forgets every earlier numbered button before rebuilding. Compact mode gets one
     * button for each page between first and last, so 5 pages give buttons 2, 3 and 4. Otherwise
     * exactly five buttons keyed 2 to 6 are made, and highlightPage later shifts their captions.
     */
    protected void updatePageButtons() {
        compact = pageCount <= 7;
        // clean state
        for (final Button button : pageButtons.values()) {
            removeComponent(button);
        }
        pageButtons.clear();

        if (compact) {
            // at most 7 pages, can display all of them
            for (int currentButton = 2; currentButton < pageCount; currentButton++) {
                addPageButton(pageButtons, currentButton);
            }

        } else {
            // more than 7 pages, create extra buttons for navigation
            for (int currentButton = 2; currentButton < 7; currentButton++) {
                addPageButtonSimple(pageButtons, currentButton);
            }
        }
    }

    /**
     * creates the max-per-page dropdown
     */
    private void setupDropdown() {
        // Text entry and empty selection are off, so the value can only be one of these four
        // sizes.
        maxPerPageDropdown.setItems(Stream.of(10, 25, 50, 75));
        maxPerPageDropdown.setTextInputAllowed(false);
        maxPerPageDropdown.setEmptySelectionAllowed(false);

        // Set the drop down value to the maximum entries per page that have
        // been set
        maxPerPageDropdown.setValue(maxPerPage);

        // The listener is added after the initial setValue, so showing the current size triggers
        // no refresh. A new choice is saved to the session at once, followed by a restore refresh
        // from page 0. Without a session, maxPerPage still changes but nothing reloads.
        maxPerPageDropdown.addValueChangeListener((value) -> {
            // refresh the maxPerPage and save change
            maxPerPage = value.getValue();
            if (getCurrentUI().getSession() != null) {
                getCurrentUI().getSession().setAttribute(prefix + "-maxPerPage", maxPerPage);
                setCurrentPage(0);
                refreshAsync(false, true);
            }
        });
    }

    /**
     * Picks the offset of the first numbered button (key 2) from the selected page so that
     * captions stay within 2 to pageCount-1. With 20 pages: 10 gives -2, so captions 8 to 12 with
     * 10 in the middle; 19 gives -4, so 15 to 19; 20 gives -5, so 15 to 19 with none marked, since
     * 20 is the last button.
     */
    @Override
    public void highlightPage(final int selected) {
        final int offset;
        if (selected < 2) {
            offset = 1;
        } else if (selected == 2) {
            offset = 0;
        } else if (selected == 3) {
            offset = -1;
        } else if (selected < (pageCount - 2)) {
            offset = -2;
        } else if (selected == (pageCount - 2)) {
            offset = -3;
        } else if (selected == (pageCount - 1)) {
            offset = -4;
        } else {
            offset = -5;
        }
        updateNumberButtons(selected, offset);
    }

    /**
     * Captions buttons 2 to 6 with selected+offset through selected+offset+4 and expects all five
     * keys to exist. styleByDigits resets each button's styles, which removes an earlier
     * "selected" mark before it is re-added on the matching page.
     */
    private void updateNumberButtons(final int selected, final int offset) {
        int offsetAmount = offset;
        for (int buttons = 2; buttons < 7; buttons++) {
            final Button b = pageButtons.get(buttons);
            final int pageValue = selected + offsetAmount;
            b.setCaption("" + pageValue);

            styleByDigits(pageValue, b);
            if (pageValue == selected) {
                b.addStyleName("selected");
            }
            offsetAmount++;
        }
    }

    /**
     * creates 'normal' page button and adds styling + click listeners
     *
     * @param button page number for this button
     */
    private void addPageButton(@NotNull final Map<Integer, Button> pageButtons, final int button) {
        final Button b = new Button("" + button);
        styleByDigits(button, b);
        pageButtons.put(button, b);
        b.addClickListener(new PageClickListener(button, this));
        // Index button+1 puts button n directly after button n-1, because the dropdown, prev and
        // first buttons take indexes 0 to 2.
        addComponent(b, button + 1);
    }

    /**
     * Same as addPageButton except that the click listener is a PageNumberClickListener; it is
     * used for the non-compact buttons whose captions shift.
     */
    private void addPageButtonSimple(@NotNull final Map<Integer, Button> pageButtons, final int button) {
        final Button b = new Button("" + button);
        styleByDigits(button, b);
        pageButtons.put(button, b);
        b.addClickListener(new PageNumberClickListener(button, this));
        addComponent(b, button + 1);
    }

    @Override
    public void clearSelection() {
        for (final Button button : pageButtons.values()) {
            button.removeStyleName("selected");
        }
        firstButton.removeStyleName("selected");
        lastButton.removeStyleName("selected");
    }

    @Override
    public void updateNavigation(final int action) {
        // end buttons are an exception
        if (action == 1) {
            nextButton.setEnabled(true);
            prevButton.setEnabled(false);
        } else if (action == pageCount) {
            prevButton.setEnabled(true);
            nextButton.setEnabled(false);
        } else {
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Supplies the UI whose session is locked and used for storage; that session may be null,
     * which each caller here checks.
     */
    @NotNull
    public abstract UI getCurrentUI();

    @Nullable
    public abstract ClientGridBase<T> getGrid2();

    @Override
    public boolean isCompact() {
        return compact;
    }

    @Override
    public int getMaxPerPage() {
        return maxPerPage;
    }

    @NotNull
    public ComboBox<Integer> getMaxPerPageDropdown() {
        return maxPerPageDropdown;
    }

    @Override
    public int getTotalEntries() {
        return totalEntries;
    }

    /**
     * Does not recompute pageCount; update must run afterwards for the captions and buttons to
     * match.
     */
    public void setTotalEntries(final int totalEntries) {
        this.totalEntries = totalEntries;
    }

    @Override
    @NotNull
    public Button getFirstButton() {
        return firstButton;
    }

    @Override
    @NotNull
    public Button getLastButton() {
        return lastButton;
    }

    @Override
    @NotNull
    public Map<Integer, Button> getPageButtons() {
        return pageButtons;
    }

    @Override
    @NotNull
    public Button getNextButton() {
        return nextButton;
    }

    @Override
    @NotNull
    public Button getPrevButton() {
        return prevButton;
    }

    @Override
    @NotNull
    public SortDirection getSortDirection() {
        return sortDirection;
    }

    @Override
    public void setSortDirection(@NotNull final SortDirection sortDirection) {
        this.sortDirection = sortDirection;
    }

    @Override
    @NotNull
    public String getSortField() {
        return sortField;
    }

    @Override
    public void setSortField(@NotNull final String sortField) {
        this.sortField = sortField;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @NotNull
    public Label getInfoLabel() {
        return infoLabel;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setCurrentPage(final int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    @NotNull
    public Map<String, Object> getFilters() {
        return filters;
    }

    /**
     * Replaces the map reference without writing it to the session. A later refreshAsync with
     * restore false stores it, while a restore that finds a non-empty stored map replaces it
     * again.
     */
    public void setFilters(@NotNull final Map<String, Object> filters) {
        this.filters = filters;
    }
}
