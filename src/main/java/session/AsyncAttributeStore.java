/*
 * Exposes per-client attribute reads and writes as ListenableFutures, backed by the injected
 * attributestore.AttributeStore. Every operation first asks PersistenceService.containsClient
 * whether the client exists. Only on a true answer does it call the backing store, keyed by a
 * PrimaryKey built from the client id, or by a CompoundKey of that key and the attribute name. A
 * missing client, a null answer or a failed lookup completes the returned future with
 * NoSuchClientIdException. Store failures are logged at debug level and then mapped, method by
 * method, to false, null or the original exception. removeAllAttributes reuses removeAttribute
 * with a null name.
 */
package session;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.exception.NoSuchClientIdException;

import attributestore.CompoundKey;
import attributestore.ItemBundle;
import attributestore.PrimaryKey;
import attributestore.VersionedAttribute;
import attributestore.WriteResult;

import app.clientsession.PersistenceService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.logstash.logback.argument.StructuredArguments.value;

/**
 * Implements session.AttributeStore. The backing store it wraps is a different type with the same
 * simple name, so the field and the constructor spell it out as attributestore.AttributeStore.
 */
@LazySingleton
public class AsyncAttributeStore implements AttributeStore{
    /**
     * Package-visible and shared by all instances. Each failure path below logs through it at
     * debug level and adds the client id as a structured clientId argument.
     */
    static final Logger LOG = LoggerFactory.getLogger(AsyncAttributeStore.class);
    /**
     * Backing store that holds the attribute values. Every method reaches it only after the client
     * existence check has answered true.
     */
    final @NotNull attributestore.AttributeStore sessionStore;
    /**
     * Answers whether a client id is known, and that answer gates every call to sessionStore.
     */
    private final @NotNull PersistenceService sessionProvider;

    /**
     * Both collaborators are supplied by injection, and neither is checked for null here.
     */
    @Inject
    AsyncAttributeStore(final @NotNull attributestore.AttributeStore sessionStore,
                        final @NotNull PersistenceService sessionProvider) {

        this.sessionStore = sessionStore;
        this.sessionProvider = sessionProvider;

    }

    /**
     * Writes value under the client's id and attribute name. The future completes with true once
     * the store confirms the write, or with false if the write fails, and the store's exception
     * then reaches only the debug log. A client that is unknown, or whose lookup fails, yields
     * NoSuchClientIdException instead of false.
     */
    @Override
    public @NotNull ListenableFuture<Boolean> setAttribute(@NotNull final String clientId,
                                                           @NotNull final String name,
                                                           @NotNull final byte[] value) {
        // Handed back at once and completed later by one of the nested callbacks. A caller that
        // blocks on it waits for both the lookup and the write.
        final SettableFuture<Boolean> future = SettableFuture.create();
        // directExecutor runs each callback on whichever thread completes the inner future. The
        // nested store call therefore starts on the lookup's completion thread, with no executor
        // hop.
        Futures.addCallback(sessionProvider.containsClient(clientId), new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final Boolean exists) {
                // A null Boolean is treated like false, so an indeterminate lookup also ends in
                // NoSuchClientIdException.
                if (exists != null && exists) {
                    Futures.addCallback(sessionStore.put(new CompoundKey(new PrimaryKey(false,
                            clientId), name), value), new FutureCallback<>() {
                        @Override
                        public void onSuccess(@Nullable final Void aVoid) {
                            future.set(true);
                        }

                        @Override
                        public void onFailure(@NotNull final Throwable throwable) {
                            LOG.debug("Failed to set attribute {} for client {}.", name,
                                    value("clientId", clientId), throwable);
                            future.set(false);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                LOG.debug("Failed to retrieve session for client {}.", value("clientId", clientId), throwable);
                // A failed lookup is reported as a missing client, and the lookup's own exception
                // is kept only in the log.
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    /**
     * Like setAttribute, but passes expiry and updateOnExpiry through to putFlagged and completes
     * with the store's WriteResult unchanged, which may be null. Unlike setAttribute, a failed
     * write is not turned into a value: the store's exception is logged and then propagated
     * through the returned future.
     */
    @Override
    public @NotNull ListenableFuture<WriteResult> setAttributeWithExpiry(@NotNull final String clientId, @NotNull final String name, @NotNull final byte[] value, final long expiry, final boolean updateOnExpiry) {
        final SettableFuture<WriteResult> future = SettableFuture.create();
        Futures.addCallback(
                sessionProvider.containsClient(clientId), new FutureCallback<>() {
                    @Override
                    public void onSuccess(@Nullable final Boolean exists) {
                        if (exists != null && exists) {
                            // Uses the same CompoundKey form of client id and name that
                            // getAttribute and removeAttribute use.
                            Futures.addCallback(sessionStore.putFlagged(new CompoundKey(new PrimaryKey(false,
                                            clientId), name), value, expiry, updateOnExpiry),
                                    new FutureCallback<>() {
                                        @Override
                                        public void onSuccess(@Nullable final WriteResult result) {
                                            future.set(result);
                                        }

                                        @Override
                                        public void onFailure(@NotNull final Throwable throwable) {
                                            LOG.debug("Failed to set attribute {} for client {}.",
                                                    name,
                                                    value("clientId", clientId),
                                                    throwable);
                                            future.setException(throwable);
                                        }
                                    },
                                    MoreExecutors.directExecutor());
                        } else {
                            future.setException(new NoSuchClientIdException(clientId, false));
                        }
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable throwable) {
                        LOG.debug("Failed to retrieve session for client {}.",
                                value("clientId", clientId),
                                throwable);
                        future.setException(new NoSuchClientIdException(clientId, false));
                    }
                },
                MoreExecutors.directExecutor());
        return future;
    }

    /**
     * Reads one attribute through getRoutedValue. The future holds the stored bytes, or null when
     * the store returns none or the read fails, so null does not tell an absent attribute from a
     * store error. Only the client check produces an exception.
     */
    @Override
    public @NotNull ListenableFuture<byte[]> getAttribute(@NotNull final String clientId, @NotNull final String name) {
        final SettableFuture<byte[]> future = SettableFuture.create();
        Futures.addCallback(sessionProvider.containsClient(clientId), new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final Boolean exists) {
                if (exists != null && exists) {
                    Futures.addCallback(sessionStore.getRoutedValue(new CompoundKey(new PrimaryKey(false,
                            clientId), name)), new FutureCallback<>() {
                        @Override
                        public void onSuccess(@Nullable final byte[] value) {
                            future.set(value);
                        }

                        @Override
                        public void onFailure(@NotNull final Throwable throwable) {
                            LOG.debug("Failed to retrieve attribute {} for client {}.", name, value("clientId", clientId), throwable);
                            future.set(null);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                LOG.debug("Failed to retrieve session for client {}.", value("clientId", clientId), throwable);
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    /**
     * Collects every attribute of the client into a name-to-bytes map, built from the bundle that
     * getRoutedBundle returns for the client's PrimaryKey alone. The future holds null, not an
     * empty map, when the store has no bundle or the read fails. An existing bundle with no usable
     * items gives an empty map.
     */
    @Override
    public @NotNull ListenableFuture<ImmutableMap<String, byte[]>> getAttributes(@NotNull final String clientId) {
        final SettableFuture<ImmutableMap<String, byte[]>> future = SettableFuture.create();
        Futures.addCallback(sessionProvider.containsClient(clientId), new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final Boolean exists) {
                if (exists != null && exists) {
                    Futures.addCallback(sessionStore.getRoutedBundle(new PrimaryKey(false,
                            clientId)), new FutureCallback<>() {
                        @Override
                        public void onSuccess(@Nullable final ItemBundle bundle) {
                            if (bundle == null) {
                                future.set(null);
                                return;
                            }
                            final ImmutableSet<VersionedAttribute> versionedAttributes = bundle.getItems();
                            final ImmutableMap.Builder<String, byte[]> mapBuilder = ImmutableMap.builder();
                            for (final VersionedAttribute versionedAttribute : versionedAttributes) {
                                // Items with no name or no value are dropped because ImmutableMap
                                // rejects null keys and values. For example, a bundle holding
                                // a→[1] and b→null yields a map with only a.
                                if (versionedAttribute.getName() == null || versionedAttribute.getValue() == null) {
                                    continue;
                                }
                                mapBuilder.put(versionedAttribute.getName(), versionedAttribute.getValue());
                            }
                            // The built map keeps the bundle's iteration order.
                            future.set(mapBuilder.build());
                        }

                        @Override
                        public void onFailure(@NotNull final Throwable throwable) {
                            LOG.debug("Failed to retrieve attributes for client {}.", value("clientId", clientId), throwable);
                            future.set(null);
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                LOG.debug("Failed to retrieve session for client {}.", value("clientId", clientId), throwable);
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    /**
     * The store call made here is getRoutedLatest with the CompoundKey of the client's id and
     * name. The future holds the bytes that call returns, or null when it fails. A null name is
     * passed straight into the CompoundKey, which is how removeAllAttributes reaches this method.
     */
    @Override
    public @NotNull ListenableFuture<byte[]> removeAttribute(@NotNull final String clientId, @Nullable final String name) {
        final SettableFuture<byte[]> future = SettableFuture.create();
        Futures.addCallback(sessionProvider.containsClient(clientId), new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final Boolean exists) {
                if (exists != null && exists) {
                    Futures.addCallback(sessionStore.getRoutedLatest(new CompoundKey(new PrimaryKey(false,
                            clientId), name)),
                            new FutureCallback<>() {
                                @Override
                                public void onSuccess(@Nullable final byte[] value) {
                                    future.set(value);
                                }

                                @Override
                                public void onFailure(@NotNull final Throwable throwable) {
                                    LOG.debug("Failed to remove attribute {} for client {}.", name, value("clientId", clientId), throwable);
                                    future.set(null);
                                }
                            }, MoreExecutors.directExecutor());
                } else {
                    future.setException(new NoSuchClientIdException(clientId, false));
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                LOG.debug("Failed to retrieve session for client {}.", value("clientId", clientId), throwable);
                future.setException(new NoSuchClientIdException(clientId, false));
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    /**
     * Delegates to removeAttribute and discards the returned bytes, so the future only signals
     * completion. It completes with null on success, including when the store call failed and
     * removeAttribute fell back to null. It completes with NoSuchClientIdException for an unknown
     * client or a failed lookup.
     */
    @Override
    public @NotNull ListenableFuture<Void> removeAllAttributes(@NotNull final String clientId) {
        // a null attribute name removes all attributes of the client
        final ListenableFuture<byte[]> removeFuture = removeAttribute(clientId, null);
        // A separate future is needed because the Void result type differs from removeAttribute's
        // byte[] result.
        final SettableFuture<Void> future = SettableFuture.create();
        Futures.addCallback(removeFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final byte[] value) {
                future.set(null);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                // The exception is passed on unchanged, so callers see the same
                // NoSuchClientIdException that removeAttribute produced.
                future.setException(throwable);
            }
        }, MoreExecutors.directExecutor());
        return future;
    }
}
