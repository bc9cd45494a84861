/*
 * Answers a named request asynchronously: fetch runs a scan with the request's context, and the
 * callback turns the page into a single-chunk response or a FAILED reply. Subclasses supply only
 * the scan and the conversion into their concrete response map. This class holds no per-request
 * state, so each call to handle is independent.
 */
package base;

import chunk.ClientState2;
import chunk.RequestContext;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import handler.RequestHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.NamedRequest;

import responses.AbstractResponseMap;
import responses.ResponseCallback;
import responses.ResponseStatus;

import scan.ScanResult;

/**
 * Base of the handlers that answer a paged scan request with this node's chunk: the scan runs
 * with the request's context, and the page becomes chunk 0 of the response (its cursor as the
 * chunk's last key).
 */
public abstract class ChunkedRequestHandler<R extends NamedRequest, V> implements RequestHandler<R> {

    /**
     * Shared by all subclasses, so their failures appear under this class's name.
     */
    private static final @NotNull Logger log = LoggerFactory.getLogger(ChunkedRequestHandler.class);

    protected abstract @NotNull ListenableFuture<ScanResult<V>> fetch(@NotNull RequestContext context);

    /**
     * The map is keyed by chunk index; here it always holds one entry, index 0.
     */
    protected abstract @NotNull AbstractResponseMap<V> toResponse(@NotNull Map<Integer, ClientState2<V>> chunks);

    @Override
    public void handle(final @NotNull R request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        // The callback runs on a direct executor, that is, on whatever thread completes the fetch
        // future, so toResponse and the reply also run there and should stay cheap.
        Futures.addCallback(fetch(request.getContext()), new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable ScanResult<V> result) {
                // A successful future with a null result is treated as a failure rather than as an
                // empty page.
                if (result == null) {
                    response.reply(ResponseStatus.FAILED);
                    return;
                }
                // Map.of gives an immutable map, so toResponse must copy the map before it can
                // change it. The page's items and cursor go into chunk 0, with the flag set to
                // false and the trailing number set to 0.
                response.reply(toResponse(Map.of(0, new ClientState2<>(result.getResult(), false, result.getCursor(), 0))));
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // The throwable is logged only at debug level; the sender gets nothing but the
                // FAILED status.
                log.debug("{} from {} failed", request.getRequestType(), sender, t);
                response.reply(ResponseStatus.FAILED);
            }
        }, MoreExecutors.directExecutor());
    }
}
