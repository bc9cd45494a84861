package dashboard;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.shared.data.sort.SortDirection;

import java.util.List;
import java.util.Map;

/**
 * The events of a client as the control center's client detail shows them: loaded for a time
 * range given in the filters, then paged, sorted and counted.
 *
 * @param <C> the type of a count
 * @param <E> the type of an event
 */
public interface EventStore<C, E> {

    @NotNull ListenableFuture<Void> addEvents(@NotNull String clientId, @NotNull Map<@NotNull String, Object> filters);

    @NotNull ListenableFuture<@NotNull List<@NotNull E>> getEvents(
            @NotNull String clientId,
            int offset,
            int limit,
            @NotNull String sortField,
            @NotNull SortDirection direction,
            @NotNull Map<@NotNull String, Object> filters,
            boolean cacheOnly);

    @NotNull C countEvents(@NotNull String clientId, @NotNull Map<@NotNull String, Object> filters);
}
