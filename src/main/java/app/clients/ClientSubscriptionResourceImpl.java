/*
 * Answers the subscriptions endpoint in two chained asynchronous steps: it first asks the
 * persistence service whether the client exists, and only if it does fetches the client's
 * subscriptions from the subscription store and converts them with buildResponse. Both callbacks
 * are registered on the worker executor, and each failure branch resumes the response with 404 or
 * 500 before passing the throwable to ThrowableHelper.rethrowIfError.
 */
package app.clients;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.client.Subscription;
import app.client.SubscriptionList;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.items.ItemSetHolder;
import app.runtime.ThrowableHelper;
import di.WorkerExecutorBinding;
import responses.ResponseFactory;
import responses.SuccessResponses;

import javax.inject.Inject;
import javax.ws.rs.container.AsyncResponse;

@LazySingleton
public class ClientSubscriptionResourceImpl implements ClientSubscriptionResource {

    /**
     * Package-private, like executor below, so code in the same package can reach it directly.
     */
    final @NotNull SubscriptionStore2 subscriptionService;
    private final @NotNull PersistenceService clientService;
    final @NotNull ListeningExecutorService executor;

    @Inject
    public ClientSubscriptionResourceImpl(
            final @NotNull SubscriptionStore2 subscriptionService,
            final @NotNull PersistenceService clientService,
            final @WorkerExecutorBinding @NotNull ListeningExecutorService executor) {
        this.subscriptionService = subscriptionService;
        this.clientService = clientService;
        this.executor = executor;
    }

    @Override
    public void getSubscriptions(
            final @NotNull AsyncResponse response,
            final @Nullable String clientId) {

        try {
            if (clientId == null || clientId.isBlank()) {
                response.resume(ResponseFactory.missingParameter("clientId"));
                return;
            }

            // The existence check comes first, so an unknown client gets 404 without the
            // subscription store being queried.
            Futures.addCallback(clientService.containsClient(clientId), new FutureCallback<>() {
                @Override
                public void onSuccess(final @Nullable Boolean exists) {
                    try {
                        // A null answer is treated the same as false: the client is reported as
                        // not found.
                        if (exists == null || !exists) {
                            response.resume(ResponseFactory.notFound("Client", clientId));
                            return;
                        }

                        // This nested lookup is started from inside the first callback, so it runs
                        // only after the existence check has succeeded.
                        final var responseFuture = subscriptionService.fetchSubscriptions(clientId);
                        final FutureCallback<ItemSetHolder> responseCallback = new FutureCallback<>() {
                            @Override
                            public void onSuccess(final @Nullable ItemSetHolder holder) {
                                try {
                                    // A holder or item set that is null gives 404, whereas an
                                    // existing but empty item set gives 200 with an empty list.
                                    if (holder == null || holder.getItems() == null) {
                                        response.resume(ResponseFactory.notFound("Client", clientId));
                                        return;
                                    }
                                    final var subscriptions = buildResponse(holder);
                                    response.resume(SuccessResponses.ok(subscriptions));
                                } catch (final Throwable t) {
                                    response.resume(ResponseFactory.internalError("Not able to prepare client " +
                                            "subscription information"));
                                    ThrowableHelper.rethrowIfError(t);
                                }
                            }

                            // Unlike the getClient handler, this failure callback also passes the
                            // throwable on after answering 500.
                            @Override
                            public void onFailure(final @NotNull Throwable t) {
                                response.resume(ResponseFactory.internalError("Not able to prepare client " +
                                        "subscriptions"));
                                ThrowableHelper.rethrowIfError(t);
                            }
                        };
                        Futures.addCallback(responseFuture, responseCallback, executor);
                    } catch (final Throwable t) {
                        response.resume(ResponseFactory.internalError("Not able to get client subscriptions"));
                        ThrowableHelper.rethrowIfError(t);
                    }
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    response.resume(ResponseFactory.internalError("Not able to fetch client subscriptions"));
                    ThrowableHelper.rethrowIfError(t);
                }
            }, executor);
        } catch (final Throwable t) {
            response.resume(ResponseFactory.internalError("Not able to get client subscription information"));
            ThrowableHelper.rethrowIfError(t);
        }
    }

    /**
     * Copies each stored subscription into the API model, keeping the stored order. An empty item
     * set gives an empty list. The model constructor takes retainHandling before retainAsPublished
     * and noLocal.
     */
    final @NotNull SubscriptionList buildResponse(final @NotNull ItemSetHolder<Subscription> holder) {
        final ImmutableList.Builder<Subscription> subscriptionBuilder = ImmutableList.builder();
        // The loop variable uses the fully qualified name of the same Subscription type that is
        // imported, so each item is copied into a new instance of its own type.
        for (final app.client.Subscription subscription : holder.getItems()) {
            final var response = new Subscription(
                    subscription.getTopicFilter(),
                    subscription.getQos(),
                    subscription.getRetainHandling(),
                    subscription.getRetainAsPublished(),
                    subscription.getNoLocal(),
                    subscription.getSubscriptionIdentifier());
            subscriptionBuilder.add(response);
        }
        // Currently no next link is supported
        return new SubscriptionList(subscriptionBuilder.build(), null);
    }
}
