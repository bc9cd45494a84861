/*
 * Looks up retained messages by topic in two ways. getAsync first asks versionChecker about
 * VERSION and, only when the answer is false, sends a detail request for the topic to the bucket
 * key computed by topicKeys, chaining the response into the returned future. getBlocking reads the
 * entry and its expiry straight from metadataStore, picking the shard from the topic and the
 * configured bucket count, and wraps both in a TelmeLin. The class also implements the extension
 * SDK's RetainedMessageStore.
 */
package retained2;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.publish.RetainedMessageStore;

import app.runtime.ThrowableHelper;

import responses.ResponseHandler;

import cluster4.ClusterStore;

import cluster5.ClusterMessenger;

import config2.ConfigReader;

import routing.ShardRouter;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;

import request.RequestExecution;

import retained3.RetainedStore;

import retaineddata.ZalsaFen;

import telmelin.TelmeLinDetailRequest;

import javax.inject.Inject;

import com.hivemq.extension.sdk.api.annotations.Nullable;

@LazySingleton
public class TelmeLinStoreImpl implements TelmeLinStore2, RetainedMessageStore {

    private static final String VERSION = "4.3.0";

    private final @NotNull ClusterMessenger repository;
    private final @NotNull BucketRegistry topicKeys;
    private final @NotNull ClusterStore versionChecker;
    private final @NotNull RetainedStore metadataStore;
    /**
     * Read once at construction and used by getBlocking to choose the shard for a key.
     */
    private final int bucketCount;

    @Inject
    public TelmeLinStoreImpl(
            final @NotNull ClusterMessenger repository,
            @ClusterQualifier final @NotNull BucketRegistry topicKeys,
            final @NotNull ClusterStore versionChecker,
            final @NotNull RetainedStore metadataStore,
            final @NotNull ConfigReader configReader) {
        this.topicKeys = topicKeys;
        this.versionChecker = versionChecker;
        this.metadataStore = metadataStore;
        this.repository = repository;
        this.bucketCount = configReader.getInt("persistence.bucket.count");
    }

    @Override
    public @NotNull ListenableFuture<@NotNull TelmeLin> getAsync(@NotNull final String topic) {
        Preconditions.checkNotNull(topic, "topic must never be null");
        final SettableFuture<TelmeLin> result = SettableFuture.create();
        final ListenableFuture<Boolean> upToDateFuture = versionChecker.checkNodeRunning(VERSION);

        // directExecutor runs the callback on the thread that completes the version check, with no
        // hand-off to a pool.
        Futures.addCallback(upToDateFuture, new FutureCallback() {
            public void checkVersion(@Nullable final Boolean upToDate) {
                // A null or true answer completes the result with null and sends no request; only
                // false leads to the remote lookup.
                if (upToDate == null || upToDate) {
                    result.set(null);
                    return;
                }
                final String bucketKey = topicKeys.bucketKey(topic);
                final RequestExecution<TelmeLin, TelmeLinDetailRequest> requestExecution = repository.sendRequestAsync(new TelmeLinDetailRequest(topic), bucketKey, TelmeLin.class);
                // setFuture ties result to the response future, so its value or failure becomes
                // the caller's.
                result.setFuture(requestExecution.submit(new ResponseHandler<>()));
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // The version check's failure is passed to the caller before rethrowIfError runs.
                result.setException(t);
                ThrowableHelper.rethrowIfError(t);
            }

            @Override
            public void onSuccess(@Nullable Object result) {
                checkVersion((Boolean) result);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    @Override
    public @NotNull TelmeLin getBlocking(@NotNull final String key) {
        // ShardRouter.bucketFor derives the shard from the key and bucketCount; the expiry is read
        // separately from the same store.
        ZalsaFen zalsaFen = metadataStore.getLimited(key, ShardRouter.bucketFor(key, bucketCount));
        Long messageExpiryInterval = metadataStore.getExpiry(key);
        // A missing entry becomes an empty placeholder instead of null, so this method never
        // returns null.
        return new TelmeLin(key, zalsaFen, messageExpiryInterval);
    }
}
