package paging;

import chunk.RequestContext;
import scan.ScanResult;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Collection;

/**
 * Loads one page of a paged REST listing from the store and turns the raw page into the listed
 * items.
 *
 * @param <T> the type of the listed items
 * @param <R> the type of one raw page from the store
 */
public abstract class AbstractDataPresenter<T, R> {

    /**
     * The request attribute that holds the page size.
     */
    public static final @NotNull String LIMIT = "limit";

    protected abstract @NotNull ListenableFuture<ScanResult<R>> fetchPage(@NotNull String cursor, @NotNull RequestContext operation);

    protected abstract @NotNull Collection<T> toClientIds(@NotNull R rawItems);

    @NotNull
    ListenableFuture<DataPage<T>> load(final @NotNull PageRequest request) {
        final RequestContext operation = new RequestContext(
                ImmutableMap.of(LIMIT, String.valueOf(request.getParams().getLimit())), ImmutableSet.of());
        return Futures.transform(fetchPage(request.getCursor(), operation),
                page -> new DataPage<>(ImmutableList.copyOf(toClientIds(page.getResult())), page.getCursor()),
                MoreExecutors.directExecutor());
    }
}
