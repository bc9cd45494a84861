/*
 * Forwards event loading, paging and counting to ClientEventRepository without change, and manages
 * cache lifetime. removeEvents drops one client's window. Because the constructor registers this
 * instance on the CountingEventBus, onCacheCleared runs when an AdminSubject is posted and drops
 * every window.
 */
package app.clientevent;

import controlcenter.model.AdminSubject;
import controlcenter.model.CountingEventBus;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientEventService2 {
    private static final Logger LOG = LoggerFactory.getLogger(ClientEventService2.class);
    private final @NotNull ClientEventRepository repository;

    @Inject
    ClientEventService2(final @NotNull ClientEventRepository repository,
                        final @NotNull CountingEventBus eventBus) {
        this.repository = repository;
        // Without this registration the @Subscribe handler below would never be called, and cached
        // windows would survive an admin cache clear.
        eventBus.register(this);
    }


    /**
     * Makes sure the window for the range derived from filters is present; the future carries no
     * events.
     */
    public @NotNull ListenableFuture<@Nullable Void> loadEvents(final @NotNull String clientId,
                                                                final @NotNull
                                                                Map<@NotNull String, Object> filters) {
        return this.repository.addEvents(clientId, filters);
    }

    public @NotNull ListenableFuture<@NotNull List<@NotNull ClientDetailEvent>>
    getEvents(final @NotNull String clientId,
              final int offset,
              final int limit,
              final @NotNull String sortField,
              final @NotNull
              SortDirection
                      direction,
              final @NotNull
              Map<@NotNull String, Object> filters,
              final boolean cacheOnly) {
        return this.repository.getEvents(clientId, offset, limit, sortField, direction, filters, cacheOnly);
    }


    /**
     * Counts cached events only, so it reads 0 until a load for this client has completed.
     */
    public @NotNull Long countEvents(final @NotNull String clientId, final @NotNull
                                     Map<@NotNull String, Object> filters) {
        return this.repository.countEvents(clientId, filters);
    }


    public void removeEvents(final @NotNull String clientId) {
        // The check means the structured argument is built only when trace logging is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Removed client detail events for client: {}",
                    StructuredArguments.value("clientId", clientId));
        }
        // The next query for this client reads from persistence again.
        this.repository.removeWindow(clientId);
    }

    @Subscribe
    public void onCacheCleared(final @NotNull AdminSubject event) {
        LOG.trace("Cleared client detail event persistence");
        this.repository.clearWindows();
    }

}
