/*
 * Stores an attribute value under the store's system-clock time guard and answers with a bare
 * completion rather than the write result. storeAttributeVoid calls putConditional with the
 * request's key and value and TimeGuard.systemClock. It then wraps the result future with
 * FutureUtils.voidFuture, so callers see only Void. Both entry points cast to the plain store
 * request and delegate. The logRequest override traces the key.
 */
package attribute.replication.handlers;

import attribute.AttributeStoreRequest;

import app.futures.FutureUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import attributestore.AttributeStore;
import attributestore.TimeGuard;
import attributestore.WriteResult;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import request.ClusterMessage;
import request.KeyedRequest;

import handler.AbstractDataPresenter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class AttributeStoreVoidRequestHandler extends AbstractDataPresenter {
	private static final Logger logger = LoggerFactory.getLogger(AttributeStoreVoidRequestHandler.class);

	private final AttributeStore dataService;

	@Inject
	AttributeStoreVoidRequestHandler(
			@ClusterQualifier final @NotNull BucketRegistry clusterRegistry,
			@ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreRegistry,
			final @NotNull ClusterIdGenerator clusterIdGenerator,
			final @NotNull ClusterContext clusterContext,
			final @NotNull AttributeStore dataService) {
		super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get(), logger);
		this.dataService = dataService;
	}

	/**
	 * Overload on the concrete type, reached from the KeyedRequest override below; only the key is
	 * traced, and only when trace is enabled.
	 */
	protected void logRequest(final AttributeStoreRequest request, final String sender) {
		if (logger.isTraceEnabled()) {
			logger.trace("Received attribute store request for key {}.", request.getKey());
		}
	}

	public ListenableFuture<Void> storeAttributeVoid(
	        @NotNull final AttributeStoreRequest request,
            @NotNull final String sender) {
		// No timestamp is read from the request; the guard is the shared systemClock constant,
		// unlike AttributeStoreRequestHandler which builds a guard from the request's timestamp.
		final ListenableFuture<WriteResult> putFuture = dataService.putConditional(request.getKey(), request.getValue(), TimeGuard.systemClock);
		// The WriteResult is dropped by the wrap, so the reply cannot tell the caller how the
		// conditional write was decided.
		final ListenableFuture<Void> voidFuture = FutureUtils.voidFuture(putFuture);

		return voidFuture;
	}

	@Override
	protected final @NotNull Class<Void> valueClass() {
		return Void.class;
	}

	@Override
	public ListenableFuture handleRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
		return storeAttributeVoid((AttributeStoreRequest)request, sender);
	}

	@Override
	protected void logRequest(final KeyedRequest request, final String sender) {
		// The cast throws ClassCastException if the hook is called with any other request kind.
		logRequest((AttributeStoreRequest)request, sender);
	}

	@Override
	public ListenableFuture handleMessage(@NotNull final ClusterMessage message, @NotNull final String sender) {
		return storeAttributeVoid((AttributeStoreRequest)message, sender);
	}
}
