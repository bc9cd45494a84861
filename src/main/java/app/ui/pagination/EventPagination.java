/*
 * Shows one client's event history page by page. The button in the top controls stores the From/To
 * range as the filters, loads the client's events for that range through initialize, then shows
 * the first page through loadPage. loadEntries counts the events, fetches one page and hands it to
 * showEvents, which updates the paging bar and the grid under the session lock. All UI work goes
 * to the UI given at construction, never to a thread's current UI.
 */
package app.ui.pagination;

import app.clientevent.ClientDetailEvent;
import app.clientevent.ClientEventService2;
import app.core.UiUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import controlcenter.model.CountingEventBus;

import layouts.StyledHorizontalLayout;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event history of one client in its detail view: a time range filter (top controls), the
 * paging bar (this component) and the table of events (bottom controls). Events are loaded into
 * the client event cache for the time range and read from there page by page.
 */
public class EventPagination extends AbstractPagination<Long, ClientDetailEvent> {

    private final @NotNull ClientEventService2 eventService;
    private final @NotNull String clientId;
    private final @NotNull UI ui;
    private final @NotNull EventGrid grid;
    private final @NotNull HorizontalLayout topControls;

    public EventPagination(final @NotNull ClientEventService2 eventService,
                           final @NotNull CountingEventBus eventBus,
                           final @NotNull String clientId,
                           final @NotNull UI ui,
                           final @NotNull Map<String, Object> criteria) {
        // The criteria are copied here, so later filter changes do not touch the caller's map.
        super("client-events", eventBus, new HashMap<>(criteria));
        this.eventService = eventService;
        this.clientId = clientId;
        this.ui = ui;
        this.grid = new EventGrid();
        // Built last, after super has set the filters, because the date fields take their start
        // values from them.
        this.topControls = createTopControls();
    }

    /**
     * Loads the client's events of the filter's time range into the cache.
     */
    public @NotNull ListenableFuture<Void> initialize() {
        // Only loads the events; nothing is shown until loadPage runs, as the button's chain does.
        return eventService.loadEvents(clientId, getFilters());
    }

    /**
     * Shows a page of the cached events.
     */
    public @NotNull ListenableFuture<Void> loadPage(final boolean keepPage, final boolean restore) {
        return refreshAsync(keepPage, restore);
    }

    /**
     * Builds the paging bar for the loaded events and selects the first page.
     */
    public void reset() {
        // Returns quietly when the UI has no session; otherwise page count, rendering and the
        // first page are all set while holding the session lock.
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            computePageCount();
            render();
            showFirstPage();
        } finally {
            session.unlock();
        }
    }

    @Override
    protected @NotNull ListenableFuture<Void> loadEntries(final boolean keepPage) {
        // keepPage false starts again from the first page, as after a new time range.
        if (!keepPage) {
            setCurrentPage(0);
        }
        // A copy, so the count and the page query see the same filters.
        final Map<String, Object> filters = new HashMap<>(getFilters());
        // The count is read synchronously, on the calling thread, before the page is requested.
        final int total = eventService.countEvents(clientId, filters).intValue();
        // A page whose first entry lies past the end falls back to page 0. With 20 per page, page
        // 3 starts at entry 60: it stays for a total of 70 but becomes 0 for a total of 50. A
        // total of 0 also gives page 0.
        final int page = getCurrentPage() * getMaxPerPage() < total ? getCurrentPage() : 0;
        // Asks for up to maxPerPage events from offset page * maxPerPage, in the current sort
        // field and direction.
        final ListenableFuture<List<ClientDetailEvent>> events = eventService.getEvents(
                clientId, page * getMaxPerPage(), getMaxPerPage(), getSortField(), getSortDirection(), filters, true);
        // With directExecutor, showEvents runs on whichever thread completes the event future,
        // which is why it takes the session lock itself.
        return Futures.transform(events, items -> {
            showEvents(items, total, page);
            return null;
        }, MoreExecutors.directExecutor());
    }

    private void showEvents(final @Nullable List<ClientDetailEvent> events, final int total, final int page) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        // Vaadin components may only be changed while holding the session lock, and this may run
        // outside a request.
        session.lock();
        try {
            // Stores the page actually shown, which may be the fallback 0 from loadEntries.
            setCurrentPage(page);
            setTotalEntries(total);
            update(true);
            grid.setItems(events == null ? List.of() : events);
            // Positions are one-based: page 0 with 20 per page and 50 events passes 1, 20, 50 and
            // page number 1.
            updateInfo(page * getMaxPerPage() + 1, (page + 1) * getMaxPerPage(), total, page + 1);
            updateNavigation(page + 1);
            // Pushes the changes only while the UI is attached.
            if (ui.isAttached()) {
                ui.push();
            }
        } finally {
            session.unlock();
        }
    }

    private @NotNull HorizontalLayout createTopControls() {
        final HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setSpacing(true);
        layout.setStyleName("hmq-client-events-filter");
        final DateTimeField from = new DateTimeField("From");
        final DateTimeField to = new DateTimeField("To");
        // The casts expect LocalDateTime values under From and To; a missing entry leaves the
        // field empty.
        from.setValue((LocalDateTime) getFilters().get("From"));
        to.setValue((LocalDateTime) getFilters().get("To"));
        final Button apply = new Button("Show Events");
        apply.addStyleName("hmq-content-button");
        // Each click replaces the filters with only the dates that are set, so an empty field
        // drops that bound.
        apply.addClickListener(event -> {
            final Map<String, Object> filters = new HashMap<>();
            if (from.getValue() != null) {
                filters.put("From", from.getValue());
            }
            if (to.getValue() != null) {
                filters.put("To", to.getValue());
            }
            // Filters go first so that initialize loads the new range; loadPage(false, false) runs
            // only after that load succeeded and shows its first page.
            setFilters(filters);
            Futures.addCallback(
                    Futures.transformAsync(initialize(), ignored -> loadPage(false, false), MoreExecutors.directExecutor()),
                    new FutureCallback<Void>() {
                        // Nothing to do: showEvents has already updated the table.
                        @Override
                        public void onSuccess(final @Nullable Void result) {
                        }

                        @Override
                        public void onFailure(final @NotNull Throwable t) {
                            // A detached UI has nobody to show the error to.
                            if (!ui.isAttached()) {
                                return;
                            }
                            // access runs the notification under the session lock, since this
                            // callback may run on the thread that failed the future.
                            ui.access(() -> {
                                Notification.show("Could not load the events of the client",
                                        Notification.Type.ERROR_MESSAGE);
                                ui.push();
                            });
                        }
                    }, MoreExecutors.directExecutor());
        });
        layout.addComponents(from, to, apply);
        return layout;
    }

    public @NotNull Component getTopControls() {
        return topControls;
    }

    /**
     * The table is the bottom control; the paging bar is this component itself.
     */
    public @NotNull Component getBottomControls() {
        return grid;
    }

    public @NotNull ComboBox<Integer> getPageSelector() {
        return getMaxPerPageDropdown();
    }

    public int getEventCount() {
        return getTotalEntries();
    }

    @Override
    public @NotNull UI getCurrentUI() {
        // Always the UI given at construction.
        return ui;
    }

    @Override
    public @NotNull ClientGridBase<ClientDetailEvent> getGrid() {
        return grid;
    }

    /**
     * Both grid getters return the same event grid.
     */
    @Override
    public @NotNull ClientGridBase<ClientDetailEvent> getGrid2() {
        return grid;
    }

    @Override
    public void setTimestamp(final @Nullable LocalDateTime timestamp) {
        // The events carry their own time; the table has no snapshot time.
    }

    /**
     * Not selectable; HeightMode.UNDEFINED makes the grid as tall as its rows, so the page size
     * sets its height.
     */
    private static class EventGrid extends ClientGridBase<ClientDetailEvent> {

        EventGrid() {
            setId("client-events-table");
            setSelectionMode(SelectionMode.NONE);
            setWidth(100, Unit.PERCENTAGE);
            setHeightMode(HeightMode.UNDEFINED);
            addColumn(event -> UiUtils.formatDateTime(event.getTimestamp())).setCaption("Timestamp").setId("Timestamp");
            addColumn(event -> event.getType().getLabel()).setCaption("Event").setId("Event");
            addColumn(ClientDetailEvent::getDetail).setCaption("Detail").setId("Detail");
        }

        @Override
        public void updateSortIcons() {
            // The events are always listed by time.
        }

        @Override
        public void restoreFilterState() {
            // The time range is filtered in the top controls.
        }

        @Override
        public void clearFilter() {
            // The time range is filtered in the top controls.
        }
    }
}
