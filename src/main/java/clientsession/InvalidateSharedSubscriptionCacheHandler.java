/*
 * Applies a shared subscription cache invalidation sent by another cluster node to the local
 * SubscriptionStore2, then reports the outcome on the response callback. The whole body of handle
 * sits in one try block. A null argument, a failing invalidation or any other exception is
 * therefore logged and answered with ResponseStatus.FAILED instead of leaving the method.
 */
package clientsession;

import subscription.InvalidateSharedSubscriptionCacheRequest;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;
import app.clientsession.SubscriptionStore2;
import responses.ResponseCallback;
import responses.ResponseStatus;

import static net.logstash.logback.argument.StructuredArguments.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to receive and handle shared subscription cache invalidation requests from other cluster nodes.
 *
 */
@LazySingleton
public class InvalidateSharedSubscriptionCacheHandler implements RequestHandler<InvalidateSharedSubscriptionCacheRequest> {

    private final static Logger logger = LoggerFactory.getLogger(InvalidateSharedSubscriptionCacheHandler.class);

    /**
     * Store whose invalidateSharedSubscriptionCache receives the request's prefix and entries
     * exactly as they arrived.
     */
    @NotNull
    private final SubscriptionStore2 subscriptionCache;

    @Inject
    InvalidateSharedSubscriptionCacheHandler(@NotNull final SubscriptionStore2 subscriptionCache) {
        this.subscriptionCache = subscriptionCache;
    }

    @Override
    public void handle(@NotNull InvalidateSharedSubscriptionCacheRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderClusterNodeId) {

        try {
            // Preconditions.checkNotNull throws NullPointerException with the given message; the
            // catch below turns that into a FAILED reply.
            Preconditions.checkNotNull(request, "Request must not be null");
            Preconditions.checkNotNull(callback, "Response must not be null");
            Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

            // The guard avoids building the structured clientId argument when trace is off. The
            // value logged under that key is the request prefix.
            if (logger.isTraceEnabled()) {
                logger.trace(
                        "Received {} for client {}",
                        request.getRequestType(),
                        value("clientId", request.getPrefix())
                );
            }

            subscriptionCache.invalidateSharedSubscriptionCache(
                    request.getPrefix(),
                    request.getEntries());

            // Reached only when the invalidation call returns without throwing, so a success reply
            // never follows a failed invalidation.
            callback.reply();
        } catch (Exception e) {
            logger.error("Exception in InvalidateSharedSubscriptionCacheRequest handling", e);
            // Reply with ResponseStatus.FAILED so the sending node learns of the failure rather
            // than waiting on a reply.
            callback.reply(ResponseStatus.FAILED);
        }
    }
}
