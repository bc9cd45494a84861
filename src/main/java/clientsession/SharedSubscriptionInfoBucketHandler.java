/*
 * Answers another node's request for the shared subscription keys held in one bucket. The bucket
 * from the request goes to SharedSubscriptionSource.fetchBucket. A Guava FutureCallback then turns
 * the fetched set into a SubscriptionKeySet reply, or logs the error and replies FAILED. The outer
 * try covers exceptions thrown while starting the fetch or registering the callback, so those also
 * get a FAILED reply.
 */
package clientsession;

import subscription.SharedSubscriptionInformationBucketRequest;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import cluster.sharedsubscription.SharedSubscriptionKey;
import cluster.sharedsubscription.SharedSubscriptionSource;
import cluster.sharedsubscription.SubscriptionKeySet;
import app.runtime.ThrowableHelper;
import responses.ResponseCallback;
import responses.ResponseStatus;

import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedSubscriptionInfoBucketHandler extends AbstractRequestHandler implements RequestHandler<SharedSubscriptionInformationBucketRequest> {

    private static final Logger logger = LoggerFactory.getLogger(SharedSubscriptionInfoBucketHandler.class);

    @NotNull
    private final SharedSubscriptionSource bucketClient;

    @Inject
    public SharedSubscriptionInfoBucketHandler(@NotNull final SharedSubscriptionSource bucketClient) {
        this.bucketClient = bucketClient;
    }

    @Override
    public void handle(@NotNull SharedSubscriptionInformationBucketRequest request, @NotNull ResponseCallback callback, @NotNull String senderClusterNodeId) {
        try {

            // directExecutor runs the callback on the thread that completes the fetch future, or
            // right away on this thread if the future has already completed.
            Futures.addCallback(bucketClient.fetchBucket(request.getBucket()), new FutureCallback<Set<SharedSubscriptionKey>>() {
                @Override
                public void onSuccess(@Nullable final Set<SharedSubscriptionKey> result) {
                    // A null result is replaced by an empty ImmutableSet, so the sender always
                    // gets a key set, possibly empty, and never null.
                    callback.reply(new SubscriptionKeySet(Objects.requireNonNullElse(result, ImmutableSet.of())));
                }

                @Override
                public void onFailure(@NotNull final Throwable t) {
                    logger.error("Exception at shared subscription information bucket request handling.", t);
                    // The FAILED reply goes out before rethrowIfError, so the sender is answered
                    // even if that helper throws the Throwable onward.
                    callback.reply(ResponseStatus.FAILED);
                    ThrowableHelper.rethrowIfError(t);
                }
            }, MoreExecutors.directExecutor());
        } catch (Exception e) {
            logger.error("Exception at shared subscription information bucket request handling.", e);
            // Covers failures that happen before the callback is in place, such as fetchBucket
            // itself throwing.
            callback.reply(ResponseStatus.FAILED);
        }
    }

}
