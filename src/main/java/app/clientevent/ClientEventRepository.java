/*
 * Caches client events per client id as time-range windows and serves paged dashboard queries from
 * them. addEvents and getEvents turn the "From"/"To" filters into a millisecond range and ask
 * shouldReload whether the cached window can be reused. Otherwise loadEvents streams events from
 * persistence into a new list, capped at maximumAmount, and installs or drops the window when the
 * iteration ends. Query results pass through EventFilter, then EventComparator, then offset and
 * limit. Loads post EventLimitReached notices to the event bus. The public methods are
 * synchronized, but the completion callback that writes the map need not hold that lock.
 */
package app.clientevent;

import app.core.UiUtils;

import app.clientevents.ClientEventServiceImpl;

import futures.CompletableFutureBridge;

import controlcenter.model.ControlCenterSubject;
import controlcenter.model.CountingEventBus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;

import dashboard.EventStore;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import config2.ConfigReader;

@LazySingleton
public class ClientEventRepository implements EventStore<Long, ClientDetailEvent> {

    private final @NotNull ClientEventServiceImpl persistence;
    @VisibleForTesting
    final @NotNull ConcurrentHashMap<@NotNull String, EventWindow> windows;
    private final int timeFrame;
    private final @NotNull CountingEventBus eventBus;
    private final int maximumAmount;

    @Inject
    public ClientEventRepository(final @NotNull  ClientEventServiceImpl persistence,
                                 final @NotNull CountingEventBus eventBus,
                                 final @NotNull ConfigReader config) {
        this.persistence = persistence;
        this.windows = new ConcurrentHashMap<>();
        this.eventBus = eventBus;
        // The configured value is an exponent: 12 gives 1 << 12 = 4096. The result is compared
        // against millisecond differences in shouldReload.
        this.timeFrame = 1 << config.getInt("client-events.time-frame-duration-bits");
        // Upper bound on events stored per window; events past it are not kept.
        this.maximumAmount = config.getInt("client-events.control-center.maximum-amount");
    }

    @Override
    public synchronized @NotNull ListenableFuture<@Nullable Void>
    addEvents(final @NotNull String clientId, final @NotNull Map<@NotNull String, Object> filters) {
        final long from = this.getFromTimestamp(filters);
        final long to = this.getToTimestamp(filters);
        final long now = UiUtils.toEpochMillis(LocalDateTime.now());
        final EventWindow window = this.windows.get(clientId);
        // shouldReload returns true for a missing window, so window is non-null past this check.
        // Updating lastAccessed on reuse moves the reference point for the staleness test in
        // shouldReload.
        if (!this.shouldReload(from, to, now, window, false)) {
            window.setLastAccessed(now);
            return Futures.immediateFuture(null);
        }
        return this.loadEvents(clientId, from, to, now);
    }

    @Override
    public synchronized @NotNull ListenableFuture<@NotNull List<@NotNull ClientDetailEvent>>
    getEvents(final @NotNull String clientId,
              final int offset,
              final int limit,
              final @NotNull String sortField,
              final @NotNull SortDirection direction,
              final @NotNull Map<@NotNull String, Object> filters,
              final boolean cacheOnly) {
        final long from = this.getFromTimestamp(filters);
        final long to = this.getToTimestamp(filters);
        final long now = UiUtils.toEpochMillis(LocalDateTime.now());
        final EventWindow window = this.windows.get(clientId);
        // With cacheOnly set, any existing window is served even if its range differs from the
        // requested one; only a missing window triggers a load.
        if (!this.shouldReload(from, to, now, window, cacheOnly)) {
            window.setLastAccessed(now);
            return Futures
                    .immediateFuture(this
                            .filterAndSort(window.getEvents(), offset, limit, sortField, direction, filters));

        }
        return Futures.transform(this.loadEvents(clientId, from, to, now),
                input -> {
                    // Read again after loading, because loadEvents replaces the window or removes
                    // it when nothing arrived, in which case the page is empty. If the load
                    // failed, this function does not run and the failure reaches the caller.
                    final EventWindow innerWindow = this.windows.get(clientId);
                    if (innerWindow == null) {
                        return List.of();
                    }
                    return this.filterAndSort(innerWindow.getEvents(),
                            offset, limit, sortField, direction, filters);
                },
                MoreExecutors.directExecutor());
    }

    @Override
    public synchronized @NotNull Long
    countEvents(final @NotNull String clientId, final @NotNull Map<@NotNull String, Object> filters) {
        final EventWindow window = this.windows.get(clientId);

        // Counts only what is cached and never loads, so the result is 0 until a load has filled
        // the window. Offset, limit and the From/To range play no part here.
        if (window == null || window.getEvents().isEmpty()) {
            return 0L;
        }
        return window.getEvents().stream()
                .filter(new EventFilter(filters))
                .count();
    }

    public synchronized void removeWindow(final @NotNull String clientId) {
        this.windows.remove(clientId);
    }

    public synchronized void clearWindows() {
        this.windows.clear();
    }

    private @NotNull ListenableFuture<Void> loadEvents(final @NotNull String clientId,
                                                       final long from,
                                                       final long to,
                                                       final long now) {

        // The same list is shared by the iteration callback and the new window, so the window
        // fills as events arrive but becomes visible only when it is put into windows at
        // completion.
        final List<ClientDetailEvent> list = new ArrayList<>();

        final EventWindow window = new EventWindow(now, from, to, list);

        return CompletableFutureBridge.toListenableFuture(this.persistence
                .iterateEventsAsync(clientId, from, to, (iterationContext, clientEvent) -> {
                    // Once the list is full, the next event aborts the iteration and posts a
                    // truncated notice stamped with that event's time; that event is not stored.
                    // For example, with a cap of 3, events 1 to 3 are added and the 4th aborts.
                    if (list.size() >= this.maximumAmount) {
                        iterationContext.abortIteration(); //don't request more if limit reached
                        this.eventBus.postEvent(new EventLimitReached(clientId, clientEvent.getTimestamp(),
                                true, this.maximumAmount));
                    } else {
                        list.add(ClientDetailEvent.fromClientEvent(clientEvent));
                    }
                }, MoreExecutors.directExecutor()).whenComplete((result, newError) -> {
                    // This runs after success and failure alike. A non-truncated notice goes out
                    // only when fewer events than the cap arrived. If exactly the cap arrived and
                    // no further event came, neither notice is posted.
                    if (list.size() < this.maximumAmount) {
                        this.eventBus.postEvent(
                                new EventLimitReached(clientId, System.currentTimeMillis(),
                                        false, this.maximumAmount));
                    }
                    // Replaces the client's previous window rather than merging with it, and keeps
                    // whatever was collected even if the iteration failed. An empty result removes
                    // the entry so the next query reloads.
                    if (!list.isEmpty()) {
                        this.windows.put(clientId, window);
                    } else {
                        this.windows.remove(clientId);
                    }
                }));
    }

    private boolean
    shouldReload(final long from, final long to, final long now, final @Nullable EventWindow window,
                 final boolean cacheOnly) {
        if (window == null) {
            return true;
        } else if (cacheOnly) {
            return false;
        }
        final boolean matches = window.matchesRange(from, to);
        // The window must match the range exactly and end in the past. It is then reloaded only
        // while its end is recent: within 1.5 time frames of now, or of the last access. With a
        // time frame of 1024, to = now − 1000 gives 1000 < 1536, so it reloads. With to = now −
        // 2000 and lastAccessed − to = 2000, the cache is used.
        if (to < now && matches) {
            return now - to < this.timeFrame * 1.5 || (window.lastAccessed - to < this.timeFrame * 1.5);
        } else {
            return true;
        }
    }

    private @NotNull List<ClientDetailEvent>
    filterAndSort(final @NotNull List<ClientDetailEvent> events,
                  final int offset,
                  final int limit,
                  final @NotNull String sortField,
                  final @NotNull SortDirection direction,
                  final @NotNull Map<@NotNull String, Object> filters) {
        // Filtering comes before sorting and paging, so offset and limit count matching events.
        // Offset 20 with limit 10 gives the 21st to 30th match. Sorting is stable, so ties keep
        // their load order.
        return events.stream()
                .filter(new EventFilter(filters))
                .sorted(new EventComparator(sortField, direction))
                .skip(offset)
                .limit(limit)
                .collect(Collectors.toList());
    }

    private long getFromTimestamp(final Map<@NotNull String, Object> filters) {
        final LocalDateTime from = (LocalDateTime) filters.get("From");

        // A missing or null "From" defaults to two hours before now. A value that is not a
        // LocalDateTime fails the cast.
        return UiUtils.toEpochMillis(Objects.requireNonNullElse(from, LocalDateTime.now().minusHours(2)));
    }

    private long getToTimestamp(final Map<@NotNull String, Object> filters) {
        final LocalDateTime to = (LocalDateTime) filters.get("To");

        // A missing "To" defaults to one hour ahead. That end lies in the future, so shouldReload
        // always reloads such a range unless cacheOnly applies.
        return UiUtils.toEpochMillis(Objects.requireNonNullElse(to, LocalDateTime.now().plusHours(1)));
    }

    /**
     * Result of one load: the requested range, the list the loader filled, and the time it was
     * created or last reused. shouldReload reads lastAccessed directly.
     */
    static class EventWindow {
        private EventWindow(final long lastAccessed,
                            final long from,
                            final long to,
                            final @NotNull List<ClientDetailEvent> events) {
            this.lastAccessed = lastAccessed;
            this.from = from;
            this.to = to;
            this.events = events;
        }

        private long lastAccessed;
        private final long from;
        private final long to;
        private final @NotNull List<ClientDetailEvent> events;

        /**
         * Exact equality only, so an overlapping or enclosing range counts as a miss.
         */
        public boolean matchesRange(final long queryFrom, final long queryTo) {
            return queryFrom == this.from && queryTo == this.to;
        }

        public @NotNull List<ClientDetailEvent> getEvents() {
            return this.events;
        }

        public void setLastAccessed(final long lastAccessed) {
            this.lastAccessed = lastAccessed;
        }
    }

    private static class EventComparator implements Comparator<ClientDetailEvent> {
        private final @NotNull String sortField;
        private final @NotNull SortDirection sortDirection;

        private EventComparator(final @NotNull String sortField, final @NotNull SortDirection sortDirection) {
            this.sortField = sortField;
            this.sortDirection = sortDirection;
        }

        public int compareBySortField(final @NotNull ClientDetailEvent o1, final @NotNull ClientDetailEvent o2) {
            // An unknown field name returns 0 for every pair, which leaves the stream order
            // unchanged. "Event" compares display labels, not enum order.
            switch (this.sortField) {
                case "Timestamp":
                    if (this.sortDirection == SortDirection.ASCENDING) {
                        return o1.getTimestamp().compareTo(o2.getTimestamp());
                    } else {
                        return o2.getTimestamp().compareTo(o1.getTimestamp());
                    }
                case "Event":
                    if (this.sortDirection == SortDirection.ASCENDING) {
                        return o1.getType().toString().compareTo(o2.getType().toString());
                    } else {
                        return o2.getType().toString().compareTo(o1.getType().toString());
                    }
                case "Detail":
                    if (this.sortDirection == SortDirection.ASCENDING) {
                        return o1.getDetail().compareTo(o2.getDetail());
                    } else {
                        return o2.getDetail().compareTo(o1.getDetail());
                    }
            }
            return 0;
        }

        @Override
        public int compare(final @NotNull ClientDetailEvent o1, final @NotNull ClientDetailEvent o2) {
            return this.compareBySortField(o1, o2);
        }
    }

    private static class EventFilter implements Predicate<ClientDetailEvent> {
        private final @NotNull Map<@NotNull String, Object> criteria;

        private EventFilter(final @NotNull Map<@NotNull String, Object> criteria) {
            this.criteria = criteria;
        }

        public boolean matches(final @Nullable ClientDetailEvent clientEvent) {
            if (clientEvent == null) {
                return false;
            }
            boolean matches = true;
            // Each "Event" and "Detail" entry must match as a case-insensitive substring. For
            // example, "disc" matches "Graceful Disconnection". Other keys, such as "From" and
            // "To", are ignored, and an empty map matches everything. A null value for either key
            // throws on toLowerCase.
            for (final var entry : this.criteria.entrySet()) {
                switch (entry.getKey()) {
                    case "Event":
                        final String event = (String) entry.getValue();
                        matches &= clientEvent.getType().getLabel().toLowerCase().contains(event.toLowerCase());
                        break;
                    case "Detail":
                        final String detail = (String) entry.getValue();
                        matches &= clientEvent.getDetail().toLowerCase().contains(detail.toLowerCase());
                        break;
                }

            }
            return matches;
        }

        @Override
        public boolean apply(final @Nullable ClientDetailEvent clientEvent) {
            return this.matches(clientEvent);
        }

    }

    /**
     * Bus notice about the per-load cap. When truncated is true, the timestamp is that of the
     * event that hit the cap. When false, it is the time the load completed. limit is the
     * configured maximum.
     */
    public static class EventLimitReached implements ControlCenterSubject {
        public EventLimitReached(final @NotNull String clientId,
                                 final long timestamp,
                                 final boolean truncated,
                                 final int limit) {
            this.clientId = clientId;
            this.timestamp = timestamp;
            this.truncated = truncated;
            this.limit = limit;
        }

        private final @NotNull String clientId;

        public long getTimestamp() {
            return this.timestamp;
        }

        public @NotNull String getClientId() {
            return this.clientId;
        }

        private final long timestamp;

        public boolean isTruncated() {
            return this.truncated;
        }

        private final boolean truncated;

        public int getLimit() {
            return this.limit;
        }

        private final int limit;
    }

}
