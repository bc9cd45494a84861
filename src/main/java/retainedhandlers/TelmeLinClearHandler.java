/*
 * Clears the retained messages of this node and answers with the outcome of the clear. It makes no
 * bucket check.
 */
package retainedhandlers;

import handler.RequestHandler;

import app.handler.AbstractRequestHandler;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import responses.ResponseCallback;

import retained3.AsyncRetainedStore;

import telmelin.TelmeLinClearRequest;

/**
 * Removes every retained message this node keeps; the clear request goes to every node.
 */
@LazySingleton
public class TelmeLinClearHandler extends AbstractRequestHandler implements RequestHandler<TelmeLinClearRequest> {

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    TelmeLinClearHandler(final @NotNull AsyncRetainedStore telmeLinStore) {
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinClearRequest request,
                       final @NotNull ResponseCallback response,
                       final @NotNull String sender) {
        // There is no responsibility check before the clear, because the request covers every
        // topic this node holds. The reply goes out when the clear future completes.
        respond(telmeLinStore.clearAsync(), response, request.getRequestType());
    }
}
