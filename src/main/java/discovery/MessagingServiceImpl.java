/*
 * Delivers extension messages between cluster nodes and hands incoming ones to callbacks that
 * extensions register under string identifiers. Registration fills two maps: the identifiers each
 * extension registered, and one callback registration per identifier. When two extensions claim
 * the same identifier, the one with the higher priority keeps it. sendMessage checks the payload
 * size, picks the target node ids and returns one future per node, with a version check before
 * each send. sendMessageWithListener runs the matching callback on a single-thread executor under
 * the extension's class loader and records the pending ResponseCallback per extension. That record
 * lets a response, a callback exception or the removal of the extension answer the callback. A
 * shutdown hook drains the executor within a configured timeout.
 */
package discovery;

import responses.ResponseCallback;
import responses.ResponseStatus;

import cluster4.ClusterStore;

import futures.CompletableFutureBridge;
import extensions.Extension;
import extensions.ExtensionManager;

import app.cluster4.ClusterIdGenerator;
import app.runtime.ThreadFactories;
import app.runtime.ThrowableHelper;

import shutdown.ShutdownHookRegistry;

import cluster5.ClusterMessenger;

import config2.ConfigReader;

import classloader.ExtensionClassLoader;

import cluster.BroadcastMap;

import messaging.ClusterMessage;

import executor.CallbackExecutor;

import dalsarel.ExtensionMessageSendRequest;

import instrumentation.InstrumentedExecutorService2;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;

import response.ExtensionMessageResponseCallback;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessage;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageCallback;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;
import com.hivemq.extension.sdk.api.services.exception.DoNotImplementException;
import com.hivemq.extension.sdk.api.services.exception.IncompatibleHiveMQVersionException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class MessagingServiceImpl implements DalsaRelBackend {

    private static final Logger LOG = LoggerFactory.getLogger( MessagingServiceImpl.class );
    /**
     * Version passed to the cluster store both to decide whether per-node checks are needed and as
     * the reference for each node's comparison.
     */
    private static final String SUPPORTED_VERSION = "4.1.0";

    /**
     * Read once from config; it bounds both the estimated outgoing message size and each response
     * length plus 8.
     */
    private final int maxMessageSize;
    /**
     * Identifiers per extension. The lists are plain ArrayLists edited only inside the
     * synchronized register and unregister methods. cleanupExtension removes whole entries.
     */
    @VisibleForTesting
    @NotNull
    final Map<Extension, List<String>> identifiersByExtension;
    /**
     * Response callbacks still waiting for an answer, per extension. Each list is a
     * CopyOnWriteArrayList created in sendMessageWithListener, so iterating and removing can
     * happen concurrently.
     */
    @VisibleForTesting
    @NotNull
    final Map<Extension, List<ResponseCallback>> messagesByExtension;
    /**
     * At most one registration per identifier across all extensions. Incoming messages are routed
     * by this map alone.
     */
    @VisibleForTesting
    @NotNull
    final Map<String, CallbackRegistration> callbacksByIdentifier;
    @NotNull
    private final ClusterMessenger requestSender;
    @NotNull
    private final ClusterStore versionService;
    @NotNull
    private final BucketRegistry clusterNodes;
    @NotNull
    private final CallbackExecutor callbackExecutor;
    @NotNull
    private final ClusterIdGenerator localIdentity;
    @NotNull
    private final ExtensionManager extensionResolver;
    /**
     * Single thread, so incoming message callbacks run one at a time in submission order.
     */
    @NotNull
    private final ExecutorService executor;

    @Inject
    public MessagingServiceImpl(
            final @NotNull ClusterMessenger requestSender,
            final @NotNull ClusterStore versionService,
            @ClusterQualifier final @NotNull BucketRegistry clusterNodes,
            final @NotNull CallbackExecutor callbackExecutor,
            final @NotNull ClusterIdGenerator localIdentity,
            final @NotNull ExtensionManager extensionResolver,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ConfigReader configReader) {
        this.requestSender = requestSender;
        this.versionService = versionService;
        this.clusterNodes = clusterNodes;
        this.callbackExecutor = callbackExecutor;
        this.localIdentity = localIdentity;
        this.extensionResolver = extensionResolver;

        identifiersByExtension = new ConcurrentHashMap<>();
        callbacksByIdentifier = new ConcurrentHashMap<>();
        messagesByExtension = new ConcurrentHashMap<>();
        // Created before the shutdown hook below, which needs the instance.
        executor = createExecutor( metricRegistry );

        maxMessageSize = configReader.getInt( "extension-cluster-message-max-size" );
        shutdownHookRegistry.add( new ExecutorShutdownHook( executor, configReader.getInt( "extension-cluster-message-executor.shutdown-timeout" ) ) );

        // Lets this service drop an extension's registrations and answer its pending callbacks
        // when the extension manager reports its removal.
        extensionResolver.addRemovalListener( this::cleanupExtension );
    }

    /**
     * Only stops accepting new tasks and does not wait; the waiting and forced stop happen in
     * ExecutorShutdownHook.
     */
    public void shutdown() {
        executor.shutdown();
    }

    private @NotNull ExecutorService createExecutor( final @NotNull MetricRegistry metricRegistry ) {
        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor( ThreadFactories.create( "extension-messaging-executor" ) );
        // The listening decorator wraps the metrics-instrumented executor, so the same executor is
        // both measured and able to return ListenableFutures.
        return MoreExecutors.listeningDecorator( new InstrumentedExecutorService2( singleThreadExecutor, metricRegistry, "com.hivemq.extensions.messaging-executor" ) );
    }

    @VisibleForTesting
    void cleanupExtension( final @NotNull Extension extension ) {
        final List<String> identifiers = identifiersByExtension.remove( extension );
        if ( identifiers != null ) {
            for ( final String identifier : identifiers ) {
                callbacksByIdentifier.remove( identifier );
            }
        }
        final List<ResponseCallback> responseCallbacks = messagesByExtension.remove( extension );
        if ( responseCallbacks != null ) {
            for ( final ResponseCallback responseCallback : responseCallbacks ) {
                // Replies only when this call removed the entry. The exception path in
                // sendMessageWithListener also replies only after a successful removal, so the two
                // never answer the same callback twice. Iterating while removing works because the
                // copy-on-write iterator reads a snapshot.
                if ( responseCallbacks.remove( responseCallback ) ) {
                    // A ClusterMessage built with false and the local node id is the failure reply
                    // used by every non-response path in this class.
                    responseCallback.reply( new ClusterMessage( false, localIdentity.getClusterId() ) );
                }
            }
        }
    }

    @Override
    public @NotNull String getClusterNodeId() {
        return localIdentity.getClusterId();
    }

    @Override
    public synchronized void registerCallback(
            final @NotNull String identifier,
            final @NotNull ExtensionMessageCallback extensionMessageCallback,
            final @NotNull ExtensionClassLoader extensionClassLoader) {

        Preconditions.checkNotNull( identifier, "An identifier must never be null" );
        Preconditions.checkNotNull( extensionMessageCallback, "A extensionMessageCallback must never be null" );
        Preconditions.checkNotNull( extensionClassLoader, "A extension classloader must never be null" );

        final Extension extension = extensionResolver.getExtensionForClassloader( extensionClassLoader );
        if ( extension == null ) {
            throw new IllegalStateException( "No extension found for classloader" );
        }

        // The identifier is listed for this extension even when the step below keeps another
        // extension's registration. The contains check prevents duplicates when the same
        // identifier is registered again.
        identifiersByExtension.compute( extension, ( key, list ) -> {
            if ( list != null ) {
                if ( !list.contains( identifier ) ) {
                    list.add( identifier );
                }
                return list;
            } else {
                return Lists.newArrayList( identifier );
            }
        } );

        callbacksByIdentifier.compute( identifier, ( key, callbackRegistration ) -> {
            if ( callbackRegistration == null ) {
                return new CallbackRegistration( extensionMessageCallback, extensionClassLoader );
            }
            final ExtensionClassLoader currentClassLoader = callbackRegistration.getClassLoader();
            final Extension currentExtension = extensionResolver.getExtensionForClassloader( currentClassLoader );
            if ( currentExtension != null && currentExtension.getPriority() > extension.getPriority() ) {
                // registered extension has the higher priority, keep it
                return callbackRegistration;
            }
            // otherwise replace the registration
            return new CallbackRegistration( extensionMessageCallback, extensionClassLoader );
        } );
    }

    @Override
    public synchronized boolean unregisterCallback(
            final @NotNull String identifier,
            final @NotNull ExtensionClassLoader extensionClassLoader) {

        Preconditions.checkNotNull( identifier, "An identifier must never be null" );
        Preconditions.checkNotNull( extensionClassLoader, "A extension classloader must never be null" );

        final Extension extension = extensionResolver.getExtensionForClassloader( extensionClassLoader );
        if ( extension == null ) {
            throw new IllegalStateException( "No extension found for classloader" );
        }

        final List<String> identifiers = identifiersByExtension.get( extension );
        if ( identifiers == null ) {
            return false;
        }

        final boolean remove = identifiers.remove( identifier );
        if ( remove ) {

            final CallbackRegistration callbacksById = callbacksByIdentifier.get( identifier );

            if ( callbacksById != null && callbacksById.getClassLoader().equals( extensionClassLoader ) ) {
                callbacksByIdentifier.remove( identifier );
                // Drops the extension's entry once its list is empty, so the map never holds
                // extensions with no identifiers.
                if ( identifiers.isEmpty() ) {
                    identifiersByExtension.remove( extension );
                }
            } else {
                // The registration belongs to another loader, for example a higher-priority
                // extension that kept it. The identifier is put back, at the end of the list, and
                // false is returned.
                identifiers.add( identifier );
                return false;
            }
        }
        return remove;
    }

    @Override
    public @NotNull List<CompletableFuture<ExtensionMessageResponse>> sendMessage(
            final @NotNull String identifier,
            final @NotNull byte[] message,
            final @NotNull ExtensionMessageOptions extensionMessageOptions,
            final @NotNull ExtensionClassLoader extensionClassLoader) {

        Preconditions.checkNotNull( identifier, "An identifier must never be null" );
        Preconditions.checkNotNull( message, "A message must never be null" );
        Preconditions.checkNotNull( extensionMessageOptions, "ExtensionMessageOptions must never be null" );
        Preconditions.checkNotNull( extensionClassLoader, "An extension class loader must never be null" );

        // Any options object that is not a BroadcastMap is rejected before the size estimate reads
        // its entries.
        if ( !( extensionMessageOptions instanceof BroadcastMap ) ) {
            throw new DoNotImplementException( BroadcastMap.class.getSimpleName() );
        }

        final int estimatedSize = estimateSize( identifier, message, extensionMessageOptions );

        if ( estimatedSize > maxMessageSize ) {
            // The check uses the estimate, but the error text reports the raw payload length.
            throw new IllegalArgumentException( "Message size to large. Maximum allowed: " + maxMessageSize + " | Received: " + message.length );
        }

        final ImmutableList.Builder<CompletableFuture<ExtensionMessageResponse>> futuresBuilder = new ImmutableList.Builder<>();

        // Copied into a HashSet so removing the local id does not touch the registry's collection;
        // duplicate ids collapse.
        final Set<String> sendToNodes = new HashSet<>( clusterNodes.getNodeIds() );

        // Every broadcast mode other than OTHERS keeps the local node as a target.
        if ( extensionMessageOptions.getBroadcastMode() == BroadcastMode.OTHERS ) {
            sendToNodes.remove( localIdentity.getClusterId() );
        }

        for ( final String clusterNodeId : sendToNodes ) {
            final CompletableFuture<ExtensionMessageResponse> responseFuture = CompletableFutureBridge.toCompletableFuture(
                    sendWithVersionCheck( identifier, message, extensionMessageOptions, clusterNodeId ),
                    response -> response,
                    callbackExecutor );
            futuresBuilder.add( responseFuture );
        }
        return futuresBuilder.build();
    }

    /**
     * Worked example: a 100-byte message gives 100 + 12 + 64 = 176. One option "k"→"v" adds 40 +
     * 40, giving 256. The identifier "abc" adds 6 + 38, for a total of 300.
     */
    private int estimateSize( final @NotNull String identifier, final @NotNull byte[] message, final @NotNull ExtensionMessageOptions extensionMessageOptions ) {
        int estimatedBytesSize = message.length;
        // fixed overheads
        estimatedBytesSize += 12;
        estimatedBytesSize += 64;
        for ( final Map.Entry<String, String> entry : extensionMessageOptions.get().entrySet() ) {
            // two bytes per char plus a fixed overhead per string
            estimatedBytesSize += entry.getKey().length() * 2 + 38;
            estimatedBytesSize += entry.getValue().length() * 2 + 38;
        }
        estimatedBytesSize += identifier.length() * 2 + 38;
        return estimatedBytesSize;
    }

    /**
     * When isNodeJoined reports false for the version, the request goes out directly without a
     * per-node check. Otherwise the node's version is compared first, asynchronously.
     */
    private @NotNull ListenableFuture<ClusterMessage> sendWithVersionCheck(
            final @NotNull String identifier,
            final @NotNull byte[] message,
            final @NotNull ExtensionMessageOptions extensionMessageOptions,
            final @NotNull String clusterNodeId) {

        if ( !versionService.isNodeJoined( SUPPORTED_VERSION ) ) {
            return sendToNode( identifier, extensionMessageOptions, message, clusterNodeId );
        }
        final SettableFuture<ClusterMessage> future = SettableFuture.create();
        Futures.addCallback(
                versionService.compareNodeVersion( clusterNodeId, SUPPORTED_VERSION ),
                new FutureCallback<Integer>() {
                    @Override
                    public void onSuccess( final @Nullable Integer result ) {
                        // A null result or a result below zero fails this node's future with
                        // IncompatibleHiveMQVersionException. Zero or higher chains the real send
                        // through setFuture.
                        if ( result != null && result > -1 ) {
                            future.setFuture( sendToNode( identifier, extensionMessageOptions, message, clusterNodeId ) );
                        } else {
                            future.setException( IncompatibleHiveMQVersionException.INSTANCE );
                        }
                    }

                    @Override
                    public void onFailure( final @NotNull Throwable t ) {
                        ThrowableHelper.rethrowIfError( t );
                        // Non-Error failures of the version comparison become this node's future
                        // failure; the other nodes' futures are unaffected.
                        future.setException( t );
                    }
                },
                callbackExecutor );
        return future;
    }

    private @NotNull ListenableFuture<ClusterMessage> sendToNode(
            final @NotNull String identifier,
            final @NotNull ExtensionMessageOptions extensionMessageOptions,
            final @NotNull byte[] message,
            final @NotNull String clusterNodeId) {
        // A separate request object is built for every target node. The
        // ExtensionMessageResponseCallback is attached to the async send.
        final ExtensionMessageSendRequest sendRequest = new ExtensionMessageSendRequest( identifier, extensionMessageOptions, message );
        return requestSender.sendRequestAsync( sendRequest, clusterNodeId, ClusterMessage.class ).withCallback( new ExtensionMessageResponseCallback() );
    }

    @Override
    public void sendMessageWithListener(
            final @NotNull String identifier,
            final @NotNull byte[] message,
            final @NotNull ExtensionMessageOptions extensionMessageOptions,
            final @NotNull ResponseCallback responseCallback) {

        Preconditions.checkNotNull( identifier, "A identifier must never be null" );
        Preconditions.checkNotNull( message, "A message must never be null" );
        Preconditions.checkNotNull( extensionMessageOptions, "ExtensionMessageOptions must never be null" );

        // The registration is looked up now, but the extension is resolved inside the task. If the
        // extension is gone by then, the task replies with failure.
        final CallbackRegistration callbackRegistration = callbacksByIdentifier.get( identifier );
        if ( callbackRegistration != null ) {
            executor.submit( () -> {

                // Captured on the executor thread and passed into ExtensionMessageImpl, so respond
                // can switch back to it.
                final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
                final ExtensionClassLoader extensionClassLoader = callbackRegistration.getClassLoader();
                final Extension extension = extensionResolver.getExtensionForClassloader( extensionClassLoader );
                if(extension == null) {
                    responseCallback.reply( new ClusterMessage( false, localIdentity.getClusterId() ) );
                    return;
                }
                // Records the callback as pending before the extension sees the message. Cleanup
                // or the exception path can then answer it if the extension never responds.
                messagesByExtension.compute( extension, ( key, list ) -> {
                    if ( list != null ) {
                        list.add( responseCallback );
                        return list;
                    } else {
                        return new CopyOnWriteArrayList<>( ImmutableList.of( responseCallback ) );
                    }
                } );
                try {
                    // The extension callback runs with its own class loader as the context loader.
                    Thread.currentThread().setContextClassLoader( extensionClassLoader );
                    callbackRegistration.getCallback().receive( new ExtensionMessageImpl( message, extensionMessageOptions, responseCallback, previousClassLoader, extensionClassLoader, messagesByExtension, extension ) );
                } catch ( final Exception e ) {
                    // Restored before logging and replying so that code runs under the executor's
                    // loader; finally restores it again regardless.
                    Thread.currentThread().setContextClassLoader( previousClassLoader );
                    LOG.warn( "Extension message callback for identifier {} threw an exception", identifier, e );
                    final List<ResponseCallback> pendingResponses = messagesByExtension.get( extension );
                    // Replies only if the callback is still pending, that is, the extension had
                    // not already responded before throwing.
                    if ( pendingResponses != null && pendingResponses.remove( responseCallback ) ) {
                        responseCallback.reply( new ClusterMessage( false, localIdentity.getClusterId() ) );
                    }
                } finally {
                    Thread.currentThread().setContextClassLoader( previousClassLoader );
                }
            } );
        } else {
            responseCallback.reply( new ClusterMessage( false, localIdentity.getClusterId() ) );
        }
    }

    /**
     * Shuts the executor down, waits up to timeoutSeconds for queued callbacks, then forces
     * shutdownNow if they have not finished or the wait is interrupted.
     */
    private static class ExecutorShutdownHook implements shutdown.ShutdownHook {

        @NotNull
        private final ExecutorService executor;
        private final int timeoutSeconds;

        ExecutorShutdownHook( final @NotNull ExecutorService executor, final int timeoutSeconds ) {
            this.executor = executor;
            this.timeoutSeconds = timeoutSeconds;
        }

        @Override
        public @NotNull String name() {
            return "DalsaRelExecutorShutdownHook";
        }

        @Override
        public @NotNull ShutdownPriority priority() {
            return ShutdownPriority.DOES_NOT_MATTER;
        }

        @Override
        public void run() {
            if ( MessagingServiceImpl.LOG.isTraceEnabled() ) {
                MessagingServiceImpl.LOG.trace( "Shutting down extension messaging executor service" );
            }
            executor.shutdown();
            try {
                // The timeout comes from the extension-cluster-message-executor.shutdown-timeout
                // config value, in seconds.
                final boolean allTaskFinished = executor.awaitTermination( timeoutSeconds, TimeUnit.SECONDS );
                if ( !allTaskFinished ) {
                    executor.shutdownNow();
                }
            } catch ( final InterruptedException e ) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Pairs a callback with its class loader. The loader identifies the owning extension for the
     * priority check and for the ownership test in unregisterCallback.
     */
    public static class CallbackRegistration {

        @NotNull
        private final ExtensionMessageCallback callback;

        @NotNull
        private final ExtensionClassLoader classLoader;

        CallbackRegistration(
                final @NotNull ExtensionMessageCallback callback,
                final @NotNull ExtensionClassLoader classLoader) {
            this.callback = callback;
            this.classLoader = classLoader;
        }

        @NotNull
        ExtensionMessageCallback getCallback() {
            return callback;
        }

        public @NotNull ExtensionClassLoader getClassLoader() {
            return classLoader;
        }
    }

    /**
     * Handed to the extension's callback. respond may be called later from any thread. It switches
     * the context loader to the one captured at delivery and sets the extension's loader back in
     * finally.
     */
    private class ExtensionMessageImpl implements ExtensionMessage {

        private final @NotNull byte[] messageBytes;
        private final @NotNull ExtensionMessageOptions messageOptions;
        private final @NotNull ResponseCallback responseListener;
        private final @NotNull ClassLoader contextClassLoader;
        private final @NotNull ExtensionClassLoader extensionClassLoader;
        @NotNull
        private final Map<Extension, List<ResponseCallback>> pendingMessages;
        @NotNull
        private final Extension extensionId;

        private ExtensionMessageImpl(
                final @NotNull byte[] messageBytes,
                final @NotNull ExtensionMessageOptions messageOptions,
                final @NotNull ResponseCallback responseListener,
                final @NotNull ClassLoader contextClassLoader,
                final @NotNull ExtensionClassLoader extensionClassLoader,
                final @NotNull Map<Extension, List<ResponseCallback>> pendingMessages,
                final @NotNull Extension extensionId) {
            this.messageBytes = messageBytes;
            this.messageOptions = messageOptions;
            this.responseListener = responseListener;
            this.contextClassLoader = contextClassLoader;
            this.extensionClassLoader = extensionClassLoader;
            this.pendingMessages = pendingMessages;
            this.extensionId = extensionId;
        }

        @Override
        public void respond( final @Nullable byte[] response ) {

            // A null response skips the size check and is sent as a success. Example: if
            // maxMessageSize is 1000, a 993-byte response gives 1001 and fails, while 992 gives
            // 1000 and passes.
            if ( response != null && response.length + 8 > maxMessageSize ) {
                try {
                    Thread.currentThread().setContextClassLoader( contextClassLoader );
                    final List<ResponseCallback> pendingResponses = pendingMessages.get( extensionId );
                    if ( pendingResponses != null ) {
                        pendingResponses.remove( responseListener );
                    }
                    // This path answers with ResponseStatus.FAILED, then throws to the extension.
                    // The pending entry is already removed, so cleanup will not answer this
                    // callback again.
                    responseListener.reply( ResponseStatus.FAILED );
                    throw new IllegalArgumentException( "Message size to large. Maximum allowed: " + maxMessageSize + " | Received: " + ( response.length + 8 ) );
                } finally {
                    // Sets the extension's loader rather than whatever was current before respond
                    // was called.
                    Thread.currentThread().setContextClassLoader( extensionClassLoader );
                }
            }

            try {
                Thread.currentThread().setContextClassLoader( contextClassLoader );
                // Removes the pending entry so later cleanup or the exception path will not reply
                // a second time.
                final List<ResponseCallback> pendingResponses = pendingMessages.get( extensionId );
                if ( pendingResponses != null ) {
                    pendingResponses.remove( responseListener );
                }
                // The success reply carries true, the local node id and the response bytes, which
                // may be null.
                responseListener.reply( new ClusterMessage( true, localIdentity.getClusterId(), response ) );
            } finally {
                Thread.currentThread().setContextClassLoader( extensionClassLoader );
            }
        }

        @Override
        public @NotNull byte[] receive() {
            // Returns the received array itself, not a copy.
            return messageBytes;
        }

        @Override
        public @NotNull ExtensionMessageOptions getExtensionMessageOptions() {
            return messageOptions;
        }
    }
}
