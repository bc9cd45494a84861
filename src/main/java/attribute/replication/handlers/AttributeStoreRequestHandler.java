/*
 * Stores an attribute value only when a time guard allows it and answers with the store's
 * WriteResult. storeAttribute picks the guard from the request's ifNewer flag, building either an
 * InclusiveTimeGuard or an ExclusiveTimeGuard from the request's timestamp. It then hands key,
 * value and guard to putConditional. The keyed and message entry points cast to the store-if-newer
 * request and delegate. The overridden logRequest hook casts the same way and traces the key.
 */
package attribute.replication.handlers;

import attribute.AttributeStoreIfNewerRequest;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import attributestore.AttributeStore;
import attributestore.ExclusiveTimeGuard;
import attributestore.InclusiveTimeGuard;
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
public class AttributeStoreRequestHandler extends AbstractDataPresenter {
	private static final Logger logger = LoggerFactory.getLogger(AttributeStoreRequestHandler.class);

	private final AttributeStore dataService;

	@Inject
	AttributeStoreRequestHandler(
			@ClusterQualifier final @NotNull BucketRegistry clusterRegistry,
			@ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreRegistry,
			final @NotNull ClusterIdGenerator clusterIdGenerator,
			final @NotNull ClusterContext clusterContext,
			final @NotNull AttributeStore dataService) {
		super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get(), logger);
		this.dataService = dataService;
	}

	/**
	 * Overload on the concrete type; the KeyedRequest override below forwards here after casting.
	 * Only the key is logged, not the value.
	 */
	protected void logRequest(final AttributeStoreIfNewerRequest request, final String sender) {
		if (logger.isTraceEnabled()) {
			logger.trace("Received attribute store request for key {}.", request.getKey());
		}
	}

	public ListenableFuture<WriteResult> storeAttribute(
	        @NotNull final AttributeStoreIfNewerRequest request,
            @NotNull final String sender) {
		// Example: timestamp 100 with ifNewer true gives new InclusiveTimeGuard(100), and with
		// ifNewer false gives ExclusiveTimeGuard(100); which stored entries each guard admits is
		// defined by those classes.
		if (request.isIfNewer()) {
			return dataService.putConditional(request.getKey(), request.getValue(), new InclusiveTimeGuard(request.getTimestamp()));
		} else {
			return dataService.putConditional(request.getKey(), request.getValue(), new ExclusiveTimeGuard(request.getTimestamp()));
		}
	}

	@Override
	protected final @NotNull Class<WriteResult> valueClass() {
		return WriteResult.class;
	}

	@Override
	public ListenableFuture handleRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
		return storeAttribute((AttributeStoreIfNewerRequest)request, sender);
	}

	@Override
	protected void logRequest(final KeyedRequest request, final String sender) {
		// The cast throws ClassCastException if the hook is ever called with another request kind.
		logRequest((AttributeStoreIfNewerRequest)request, sender);
	}

	@Override
	public ListenableFuture handleMessage(@NotNull final ClusterMessage message, @NotNull final String sender) {
		return storeAttribute((AttributeStoreIfNewerRequest)message, sender);
	}
}
