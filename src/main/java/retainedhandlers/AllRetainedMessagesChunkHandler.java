/*
 * Serves one page of a paged scan over the retained messages held by this node. fetch asks the
 * store for the page named by the request context. It copies that page into a map of TelmeLin
 * values and keeps the store's cursor so the next page can continue from there. toResponse wraps
 * the collected chunks, keyed by integer, into the chunk response.
 */
package retainedhandlers;

import base.ChunkedRequestHandler;

import chunk.ClientState2;
import chunk.RequestContext;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import message.RetainedMessage;

import responses.AbstractResponseMap;

import retained2.TelmeLin;
import retained3.AsyncRetainedStore;

import scan.ScanResult;

import telmelin.AllRetainedMessagesChunkRequest;
import telmelin.AllRetainedMessagesChunkResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers a paged request for all retained messages with one page of the messages this node keeps.
 */
@LazySingleton
public class AllRetainedMessagesChunkHandler extends ChunkedRequestHandler<AllRetainedMessagesChunkRequest, Map<String, @NotNull TelmeLin>> {

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    AllRetainedMessagesChunkHandler(final @NotNull AsyncRetainedStore telmeLinStore) {
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    protected @NotNull ListenableFuture<ScanResult<Map<String, @NotNull TelmeLin>>> fetch(final @NotNull RequestContext context) {
        // The copy runs on whatever thread completes the scan, because it uses the direct
        // executor. If the lambda throws, the returned future fails instead of completing.
        return Futures.transform(telmeLinStore.scanAsync(context), page -> {
            final Map<String, TelmeLin> messages = new HashMap<>();
            for (final Map.Entry<String, RetainedMessage> entry : page.getResult().entrySet()) {
                // Each stored RetainedMessage is cast to TelmeLin. A value of any other type
                // throws ClassCastException, which fails the page's future.
                messages.put(entry.getKey(), (TelmeLin) entry.getValue());
            }
            // The cursor is passed through unchanged, so paging depends only on the store's scan.
            return new ScanResult<>(messages, page.getCursor());
        }, MoreExecutors.directExecutor());
    }

    @Override
    protected @NotNull AbstractResponseMap<Map<String, @NotNull TelmeLin>> toResponse(final @NotNull Map<Integer, ClientState2<Map<String, @NotNull TelmeLin>>> chunks) {
        return new AllRetainedMessagesChunkResponse(chunks);
    }
}
