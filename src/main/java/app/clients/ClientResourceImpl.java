/*
 * Serves the REST endpoints for MQTT clients: listing client ids page by page, fetching one
 * client's details, reading its connection state, disconnecting a client and invalidating its
 * session. Each handler checks the client id, starts an asynchronous lookup on a persistence or
 * data service, and attaches a callback that resumes the suspended AsyncResponse with a success
 * body or an error. The callbacks run on the injected worker executor. Listing goes through the
 * paged data service, which drives the nested ClientPageLoader to read session maps from the
 * persistence service and turn their keys into ClientId values. Throwables raised while setting up
 * or preparing a reply become 500 responses and are then passed to ThrowableHelper.rethrowIfError.
 */
package app.clients;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.exception.IterationFailedException;

import app.clientsession.ClientSessionPersistence.DisconnectSource;
import app.clientsession.PersistenceService;
import app.client.ClientConnectionState;
import app.client.ClientId;
import app.client.ClientPage;
import app.client.ClientResponse;
import app.client.ClientStatus;
import app.common.PageLinks;
import app.runtime.ThrowableHelper;
import clients.ClientDetails;
import clients.ClientDataService;
import config2.ConfigReader;
import paging.AbstractDataPresenter;
import chunk.RequestContext;
import scan.ScanResult;
import di.WorkerExecutorBinding;
import responses.ClientInfoMapper;
import responses.ResponseFactory;
import responses.SuccessResponses;
import paging.DataPage;
import paging.PagedDataService;
import session.ClientSession;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.container.AsyncResponse;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientResourceImpl implements MqttClientsApi {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ClientResourceImpl.class);

    /**
     * Used directly by the state, disconnect and invalidate handlers, and handed to each
     * ClientPageLoader built for a list request.
     */
    private final @NotNull PersistenceService clientService;
    private final @NotNull PagedDataService clientListService;
    private final @NotNull ClientDataService clientDetailsService;
    /**
     * Every callback in this class is registered on this executor, so response building happens on
     * it rather than on the thread that completes the future.
     */
    private final @NotNull ListeningExecutorService executor;
    /**
     * Read once per getClient success to decide whether client passwords are hidden in the
     * returned info.
     */
    private final @NotNull ConfigReader configService;

    @Inject
    public ClientResourceImpl(
            final @NotNull PersistenceService clientService,
            final @NotNull PagedDataService clientListService,
            final @NotNull ClientDataService clientDetailsService,
            final @WorkerExecutorBinding @NotNull ListeningExecutorService executor,
            final @NotNull ConfigReader configService) {
        this.clientService = clientService;
        this.clientListService = clientListService;
        this.clientDetailsService = clientDetailsService;
        this.executor = executor;
        this.configService = configService;
    }

    /**
     * When parseRequest yields null, this method returns without resuming the response itself; the
     * response object is passed to parseRequest along with the raw limit and cursor.
     */
    @Override
    public void listClients(
            final @NotNull AsyncResponse response,
            final int limit,
            final @Nullable String cursor) {

        final var pageRequest = clientListService.parseRequest(response, limit, cursor);
        if (pageRequest == null) {
            return;
        }

        // A fresh loader is built for each request; it holds no state beyond the persistence
        // service.
        final var presenter = new ClientPageLoader(clientService);
        final var responseFuture = clientListService.fetch(presenter, pageRequest);
        final FutureCallback<DataPage<ClientId>> responseCallback = new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable DataPage<ClientId> result) {
                try {
                    // A null page would throw here and be turned into a 500 by the catch below.
                    Preconditions.checkNotNull(result);
                    final var clientList = ImmutableList.copyOf(result.getItems());

                    @Nullable PageLinks links = null;
                    // A next link is added only when the page reports a following page. For
                    // example, next cursor "abc" with a parsed limit of 50 gives
                    // "/api/v1/mqtt/clients?cursor=abc&limit=50". The limit comes from the parsed
                    // request parameters, not from the raw method argument.
                    if (result.getNext() != null) {
                        final var linkUrl = "/api/v1/mqtt/clients" +
                                "?cursor=" + result.getNext().getCursor() +
                                "&limit=" + pageRequest.getParams().getLimit();
                        links = new PageLinks(linkUrl);
                    }
                    final var clientPage = new ClientPage(clientList, links);
                    response.resume(SuccessResponses.ok(clientPage));
                } catch (final Throwable t) {
                    response.resume(ResponseFactory.internalError("Not able to prepare client list"));
                    ThrowableHelper.rethrowIfError(t);
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // A cursor that can no longer be iterated is answered with 410, telling the caller
                // to restart without a cursor; any other failure is logged at debug level and
                // answered with 500.
                if(t instanceof IterationFailedException) {
                    // the cursor can't be followed (any more)
                    response.resume(ResponseFactory.error(410, "Cursor not valid anymore",
                            "The passed cursor is not valid anymore, you can request this resource without a cursor to start from the beginning"));
                    return;
                }
                LOG.debug("Exception while fetching client list for REST API", t);
                response.resume(ResponseFactory.internalError("Not able to fetch client list"));
            }
        };
        Futures.addCallback(responseFuture, responseCallback, executor);
    }

    /**
     * This handler rejects only null or empty ids, unlike the other handlers here, which use
     * isBlank, so an id made of spaces reaches the details service.
     */
    @Override
    public void getClient(
            final @Nullable String clientId,
            final @NotNull AsyncResponse response) {

        try {
            if (clientId == null || clientId.isEmpty()) {
                response.resume(ResponseFactory.missingParameter("clientId"));
                return;
            }

            final var responseFuture = clientDetailsService.getClientDetails(clientId);
            final FutureCallback<ClientDetails> responseCallback = new FutureCallback<>() {
                @Override
                public void onSuccess(final @Nullable ClientDetails result) {
                    try {
                        // No details at all gives a plain 404 without naming the client.
                        if (result == null) {
                            response.resume(ResponseFactory.notFound());
                            return;
                        }
                        final var connectionResult = result.getConnectionResult();
                        // A missing connection result, one that is not permitted, or one without
                        // details is each treated as an unknown client and answered with a 404
                        // naming the id.
                        if (connectionResult == null
                                || !connectionResult.isPermitted()
                                || connectionResult.getDetails() == null) {
                            response.resume(ResponseFactory.notFound("Client", clientId));
                            return;
                        }

                        final var hideClientPassword = configService.getBoolean("hide-client-passwords");
                        final var info = ClientInfoMapper.toClientInfo(result, hideClientPassword);
                        final var clientResponse = new ClientResponse(info);
                        response.resume(SuccessResponses.ok(clientResponse));
                    } catch (final Throwable t) {
                        response.resume(ResponseFactory.internalError("Not able to prepare client information"));
                        ThrowableHelper.rethrowIfError(t);
                    }
                }

                // Fetch failures are answered with 500 without being logged.
                @Override
                public void onFailure(final @NotNull Throwable t) {
                    response.resume(ResponseFactory.internalError("Not able to fetch client information"));
                }
            };
            Futures.addCallback(responseFuture, responseCallback, executor);
        } catch (final Throwable t) {
            response.resume(ResponseFactory.internalError("Not able to get client information"));
            ThrowableHelper.rethrowIfError(t);
        }
    }

    @Override
    public void getConnectionState(
            final @Nullable String clientId,
            final @NotNull AsyncResponse response) {

        try {
            if (clientId == null || clientId.isBlank()) {
                response.resume(ResponseFactory.missingParameter("clientId"));
                return;
            }

            // The second argument is passed as false; the resulting session, if any, supplies the
            // state.
            final var responseFuture = clientService.fetchRetained(clientId, false);
            final FutureCallback<ClientSession> responseCallback = new FutureCallback<>() {
                @Override
                public void onSuccess(final @Nullable ClientSession result) {
                    if (result == null) {
                        response.resume(ResponseFactory.notFound("Client", clientId));
                        return;
                    }
                    // The reported connection state is built solely from the session's
                    // isCleanStart flag.
                    final var status = new ClientStatus(new ClientConnectionState(result.isCleanStart()));
                    response.resume(SuccessResponses.ok(status));
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    response.resume(ResponseFactory.internalError("Not able to fetch connection state"));
                }
            };
            Futures.addCallback(responseFuture, responseCallback, executor);
        } catch (final Throwable t) {
            response.resume(ResponseFactory.internalError("Not able to get connection state"));
            ThrowableHelper.rethrowIfError(t);
        }
    }

    @Override
    public void disconnectClient(
            final @Nullable String clientId,
            final @NotNull Boolean preventWillPublication,
            final @NotNull AsyncResponse response) {

        try {
            if (clientId == null || clientId.isBlank()) {
                response.resume(ResponseFactory.missingParameter("clientId"));
                return;
            }

            // Marks the request as coming from the REST API and passes the prevent-will flag
            // through; the last argument is null.
            final var responseFuture = clientService.upsertSession(
                    clientId,
                    preventWillPublication,
                    DisconnectSource.REST_API,
                    null);
            final FutureCallback<Boolean> responseCallback = new FutureCallback<>() {
                @Override
                public void onSuccess(final @Nullable Boolean disconnected) {
                    // Both a null and a false result count as an unknown client and give 404; only
                    // true gives 204 No Content.
                    if (disconnected == null || !disconnected) {
                        response.resume(ResponseFactory.errorResponse(404,
                                "Requested resource not found",
                                "Client with id '" + clientId + "' not found"));
                    } else {
                        response.resume(SuccessResponses.noContent());
                    }
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    // The client id is logged as a structured argument so it appears as a separate
                    // field.
                    LOG.debug("Exception while disconnecting client with id '{}'.",
                            StructuredArguments.value("clientId", clientId), t);
                    response.resume(ResponseFactory.internalError("Not able to disconnect client"));
                }
            };
            Futures.addCallback(responseFuture, responseCallback, executor);
        } catch (final @NotNull Throwable t) {
            response.resume(ResponseFactory.internalError("Not able to get connection state"));
            ThrowableHelper.rethrowIfError(t);
        }
    }

    @Override
    public void invalidateClientSession(
            final @Nullable String clientId,
            final @NotNull Boolean preventWillPublication,
            final @NotNull AsyncResponse response) {

        try {
            if (clientId == null || clientId.isBlank()) {
                response.resume(ResponseFactory.missingParameter("clientId"));
                return;
            }

            // The argument order differs from upsertSession: source and null come before the
            // prevent-will flag.
            final var responseFuture = clientService.updateFlags(
                    clientId,
                    DisconnectSource.REST_API,
                    null,
                    preventWillPublication);
            final FutureCallback<Boolean> responseCallback = new FutureCallback<>() {
                @Override
                public void onSuccess(final @Nullable Boolean disconnected) {
                    // Only a null result gives 404; both true and false give 204, so a false
                    // result here is still reported as success.
                    if (disconnected == null) {
                        response.resume(ResponseFactory.errorResponse(404,
                                "Requested resource not found",
                                "Client with id '" + clientId + "' not found"));
                    } else {
                        response.resume(SuccessResponses.noContent());
                    }
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    LOG.debug("Exception while invalidating the session of the client with id '{}'.",
                            StructuredArguments.value("clientId", clientId),
                            t);
                    response.resume(ResponseFactory.internalError("Not able to invalidate client session"));
                }
            };
            Futures.addCallback(responseFuture, responseCallback, executor);
        } catch (final @NotNull Throwable t) {
            response.resume(ResponseFactory.internalError("Not able to invalidate client session"));
            ThrowableHelper.rethrowIfError(t);
        }
    }

    /**
     * A wrapper that resolves the ClientIds from the client sessions fetched from the persistence service.
     */
    static class ClientPageLoader extends AbstractDataPresenter<ClientId, Map<String, ClientSession>> {
        /**
         * Supplies pages of raw session maps and reduces them to client ids for the paged list
         * service.
         */
        private final @NotNull PersistenceService clientService;

        ClientPageLoader(final @NotNull PersistenceService clientService) {
            this.clientService = clientService;
        }

        @Override
        protected @NotNull ListenableFuture<ScanResult<Map<String, ClientSession>>> fetchPage(
                final @NotNull String cursor,
                final @NotNull RequestContext operation) {
            // Delegates unchanged; the cursor and request context are passed straight to the
            // persistence service.
            return clientService.fetchPage(cursor, operation);
        }

        @Override
        protected @NotNull Collection<ClientId> toClientIds(final @NotNull Map<String, ClientSession> rawItems) {
            // Only the map keys are used and the sessions are discarded; the resulting list is
            // unmodifiable and follows the map's key iteration order.
            return rawItems.keySet().stream()
                    .map(ClientId::new)
                    .collect(Collectors.toUnmodifiableList());
        }
    }
}
