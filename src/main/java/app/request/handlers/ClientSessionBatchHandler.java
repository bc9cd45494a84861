/*
 * Supplies the two hooks a chunked request handler needs for listing all sessions. fetch asks the
 * persistence service for all pages for the given request context. toResponse wraps the collected
 * chunks, keyed by integer, in a ChunkedSessionsMapResponse. The superclass decides when each hook
 * runs and how chunks are gathered.
 */
package app.request.handlers;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import scan.ScanResult;

import java.util.Map;

import base.ChunkedRequestHandler;
import chunk.ClientState2;
import chunk.RequestContext;
import app.clientsession.PersistenceService;
import session.request.AllClientSessionsChunkRequest;
import session.request.ChunkedSessionsMapResponse;
import responses.AbstractResponseMap;
import session.ClientSession;

/**
 * Handles a request for all sessions of the local node, which is answered in chunks.
 */
@LazySingleton
public class ClientSessionBatchHandler extends ChunkedRequestHandler<AllClientSessionsChunkRequest, Map<String, @NotNull ClientSession>> {

    /**
     * The service is the only source of session pages.
     */
    @NotNull
    private final PersistenceService service;

    @Inject
    ClientSessionBatchHandler(@NotNull final PersistenceService service) {
        this.service = service;
    }

    @Override
    protected @NotNull ListenableFuture<ScanResult<Map<String, @NotNull ClientSession>>> fetch(
            @NotNull final RequestContext message) {
        // The future is returned as is, with no callback or transformation attached.
        return service.fetchAllPages(message);
    }

    @Override
    protected @NotNull AbstractResponseMap<Map<String, @NotNull ClientSession>> toResponse(
            @NotNull Map<Integer, ClientState2<Map<String, @NotNull ClientSession>>> chunks) {
        // The chunk map is handed to the response without filtering or reordering.
        return new ChunkedSessionsMapResponse(chunks);
    }
}
