/*
 * Answers which retained topics on this node fall into one requested bucket. It lists every topic
 * in the store and keeps those whose bucket number, computed by ShardRouter from the topic and the
 * configured bucket count, equals the requested bucket. The resulting set is sent back through the
 * callback.
 */
package retainedhandlers;

import handler.RequestHandler;

import app.handler.AbstractRequestHandler;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;
import config2.ConfigurationDefaults;

import javax.inject.Inject;

import responses.ResponseCallback;

import retained3.AsyncRetainedStore;

import routing.ShardRouter;

import telmelin.TelmeLinInformationBucketRequest;

/**
 * Answers a request for one persistence bucket of retained messages with the topics of the retained
 * messages this node keeps in that bucket.
 */
@LazySingleton
public class TelmeLinInformationBucketHandler extends AbstractRequestHandler implements RequestHandler<TelmeLinInformationBucketRequest> {

    private final @NotNull AsyncRetainedStore telmeLinStore;
    private final int bucketCount;

    @Inject
    TelmeLinInformationBucketHandler(final @NotNull AsyncRetainedStore telmeLinStore, final @NotNull ConfigReader configReader) {
        this.telmeLinStore = telmeLinStore;
        // The bucket count is read once from configuration at construction. Later configuration
        // changes do not affect which bucket a topic maps to here.
        this.bucketCount = configReader.getInt(ConfigurationDefaults.bucketCount);
    }

    @Override
    public void handle(final @NotNull TelmeLinInformationBucketRequest request,
                       final @NotNull ResponseCallback response,
                       final @NotNull String sender) {
        // In MQTT, "#" is the multi-level wildcard that matches every topic, so this lists all
        // retained topics. Filtering then runs on the thread that completes the listing.
        respond(Futures.transform(telmeLinStore.listTopicsAsync("#"), topics -> {
            final ImmutableSet.Builder<String> bucketTopics = ImmutableSet.builder();
            for (final String topic : topics) {
                // A topic is kept only when its computed bucket equals the requested number
                // exactly. If no topic matches, an empty set is returned.
                if (ShardRouter.bucketOf(topic, bucketCount) == request.getBucket()) {
                    bucketTopics.add(topic);
                }
            }
            // The set builder drops duplicate topics, so each topic appears once in the answer.
            return bucketTopics.build();
        }, MoreExecutors.directExecutor()), response, request.getRequestType());
    }
}
