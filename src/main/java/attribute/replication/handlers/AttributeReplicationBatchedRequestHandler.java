/*
 * Applies a batch of replicated attribute bundles sent by another node and replies once all of
 * them are merged. Each entry in the batch goes to the attribute store's mergeBundle with its own
 * timestamp and version. The resulting futures are collected in batch order and merged into one.
 * The superclass's replyOnCompletion then ties the response callback to that merged future on the
 * pool executor. The merges are started one after another without waiting on each other, so the
 * order in which they finish is up to the store.
 */
package attribute.replication.handlers;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import app.futures.FutureUtils;

import attribute.AttributeReplicationBatchedRequest;
import attribute.AttributeReplicationRequest;

import attributestore.AttributeStore;

import app.guice.annotations.PoolExecutor;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import responses.ResponseCallback;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class AttributeReplicationBatchedRequestHandler
		extends AbstractRequestHandler
		implements RequestHandler<AttributeReplicationBatchedRequest> {
	private static final Logger logger = LoggerFactory.getLogger(AttributeReplicationBatchedRequestHandler.class);

	private final AttributeStore attributeService;
	/**
	 * Pool executor handed to replyOnCompletion for the reply step; the merges themselves are
	 * started on the calling thread.
	 */
	private final ListeningExecutorService executor;

	@Inject
	AttributeReplicationBatchedRequestHandler(final @NotNull AttributeStore attributeService,
	                                          final @NotNull @PoolExecutor ListeningExecutorService executor) {
		this.attributeService = attributeService;
		this.executor = executor;
	}

	@Override
	public void handle(
			final @NotNull AttributeReplicationBatchedRequest request,
			final @NotNull ResponseCallback responseCallback,
			final @NotNull String sender) {
		// Null arguments fail fast with NullPointerException before any merge is started, so a bad
		// call leaves the store untouched.
		Preconditions.checkNotNull(request, "Request must not be null");
		Preconditions.checkNotNull(responseCallback, "Response must not be null");
		Preconditions.checkNotNull(sender, "Sender must not be null");

		// The level check skips building the trace call entirely when trace logging is off.
		if (logger.isTraceEnabled()) {
			logger.trace("received AttributeReplicationBatchedRequest from node {}.", sender);
		}

		final ImmutableList<AttributeReplicationRequest> requests = request.getRequests();

		// The builder keeps the futures in batch order; for example, a batch of three requests
		// gives a three-element list with one future per mergeBundle call.
		final com.google.common.collect.ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
		for (AttributeReplicationRequest replicationRequest : requests) {
			// Each merge receives its own entry's timestamp and version, so entries in one batch
			// may carry different clocks and are judged one by one by the store.
			final ListenableFuture<Void> resultFuture = attributeService.mergeBundle(
					replicationRequest.getReplicationRequest(),
					replicationRequest.getTimestamp(),
					replicationRequest.getVersion());
			builder.add(resultFuture);
		}

		// The merged future completes once every bundle is merged. The reply is bound to it
		// together with the batch's request type and the pool executor.
		final ListenableFuture<Void> transformedListFuture = FutureUtils.mergeFutures(builder.build());
		replyOnCompletion(transformedListFuture, responseCallback, request.getRequestType(), executor);
	}
}
