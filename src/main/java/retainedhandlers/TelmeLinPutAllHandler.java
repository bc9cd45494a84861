package retainedhandlers;

import handler.RequestHandler;

import app.futures.FutureUtils;
import app.handler.AbstractRequestHandler;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import responses.ResponseCallback;

import retained3.AsyncRetainedStore;
import retained3.RetainedEntry;

import telmelin.TelmeLinPutAllRequest;

/**
 * Takes over a batch of retained messages (each with its vector clock and timestamp) sent to this node,
 * e.g. when it becomes a replica of their buckets. An entry without message removes the topic's
 * retained message. One reply is sent for the whole batch.
 */
@LazySingleton
public class TelmeLinPutAllHandler extends AbstractRequestHandler implements RequestHandler<TelmeLinPutAllRequest> {

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    TelmeLinPutAllHandler(final @NotNull AsyncRetainedStore telmeLinStore) {
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinPutAllRequest request,
                       final @NotNull ResponseCallback response,
                       final @NotNull String sender) {
        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
        for (final RetainedEntry entry : request.getMessages()) {
            futures.add(telmeLinStore.putFullAsync(entry.getTopic(), entry.getMessage(), entry.getProperties(), entry.getTimestamp()));
        }
        respond(FutureUtils.instance(futures.build()), response, request.getRequestType());
    }
}
