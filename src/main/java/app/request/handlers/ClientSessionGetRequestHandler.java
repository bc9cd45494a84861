/*
 * Serves one client's session from the node allowed to read it, adapting the reply to the sender's
 * version. After the null checks, a failed read-responsibility check triggers forwardToOwner for
 * the client id and returns. Otherwise peekRetained fetches the session, with details if the
 * request asks for them. A missing session is answered with null at once. A session that is
 * present waits on the cluster store's comparison of the sender's version against the version
 * constant before the reply form is chosen. Exceptions while preparing, and failures of the
 * comparison future, both become FAILED.
 */
package app.request.handlers;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import net.logstash.logback.argument.StructuredArguments;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import base.ForwardingRequestHandler;
import handler.RequestHandler;
import bucket.BucketRegistry;
import app.clientsession.PersistenceService;
import channel.ClientChannelRegistry;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import cluster4.ClusterStore;
import cluster5.ClusterMessenger;
import session.ClientSession;
import session2.ExtendedSessionState;
import session.request.ClientSessionGetRequest;
import responses.ResponseCallback;
import responses.ResponseStatus;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import app.runtime.ThrowableHelper;

@LazySingleton
public class ClientSessionGetRequestHandler extends ForwardingRequestHandler
        implements RequestHandler<ClientSessionGetRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionGetRequestHandler.class);

    /**
     * Version the sender is compared against; a sender comparing lower receives the session
     * wrapped by ExtendedSessionState.
     */
    private static final String version = "4.5.0";
    @NotNull
    private final ClusterStore sessionCallbackExecutor;
    @NotNull
    private final PersistenceService clientService;

    @Inject
    ClientSessionGetRequestHandler(@NotNull final PersistenceService clientService,
                                   @ClusterQualifier @NotNull final BucketRegistry clusterBuckets,
                                   @ClusterStoreQualifier @NotNull final BucketRegistry storeBuckets,
                                   @NotNull final ClusterIdGenerator clusterIdGenerator,
                                   @NotNull final ClusterContext clusterContext,
                                   @NotNull final ClientChannelRegistry channelRegistry,
                                   @NotNull final ClusterMessenger clusterMessenger,
                                   @NotNull final ClusterStore sessionCallbackExecutor) {
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec(),
                channelRegistry, clusterMessenger);
        this.clientService = clientService;
        this.sessionCallbackExecutor = sessionCallbackExecutor;
    }

    @Override
    public void handle(@NotNull final ClientSessionGetRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client session get request for client {}.", StructuredArguments.value("clientId", request.getClientId()));
        }

        // The callback is not passed to forwardToOwner; in this branch the check is the only call
        // that receives it.
        if (!checkResponsibleForRead(request.getRequestName(), callback, ClientSession.class)) {
            forwardToOwner(request.getClientId());
            return;
        }

        try {
            // The request's include-details flag decides whether details are read along with the
            // session.
            final ClientSession session = clientService.peekRetained(request.getClientId(), request.isIncludeDetails());
            if (session == null) {
                callback.reply(session); // return null if not locally available
            } else {
                // compare the sender's version with 4.5.0
                final ListenableFuture<Integer> testSerializerCompatibilityFuture =
                        sessionCallbackExecutor.checkVersion(senderId, version, MoreExecutors.directExecutor());
                // Both directExecutor uses mean the reply is sent on the thread that completes the
                // comparison, with no hop to another executor.
                Futures.addCallback(testSerializerCompatibilityFuture, new FutureCallback<Integer>() {
                    @Override
                    public void onSuccess(@Nullable Integer comparison) {
                        // A negative comparison selects the wrapped form, and zero or positive
                        // sends the session unchanged. Example: -1 replies with
                        // ExtendedSessionState.wrap(session); 0 or 1 replies with the session
                        // itself.
                        if (comparison < 0) {
                            // older sender: reply with the converted session
                            callback.reply(ExtendedSessionState.wrap(session));
                        } else {
                            callback.reply(session);
                        }
                    }
                    @Override
                    public void onFailure(@NotNull Throwable throwable) {
                        // The reply goes out before the log call, so a logging failure cannot drop
                        // it.
                        callback.reply(ResponseStatus.FAILED);
                        ThrowableHelper.logError("Exception while sending response for key " + request.getRequestName() + " in " +
                                request.getRequestType(), throwable);
                    }
                }, MoreExecutors.directExecutor());
            }
        } catch (Exception e) {
            // This catch sees only synchronous failures from peekRetained, checkVersion or
            // registering the callback; failures of the comparison future are handled in
            // onFailure.
            logger.error("Exception while preparing response for key " + request.getRequestName() + " in " +
                    request.getRequestType(), e);
            callback.reply(ResponseStatus.FAILED);
        }
    }
}
