/*
 * Answers a request for one client's shared subscriptions by filtering that client's locally held
 * subscriptions. Every handle overload casts its argument to
 * ClientSessionSharedSubscriptionGetRequest and ends in the base class's handle. Both execute and
 * process route to filterSharedSubscriptions, and resultType tells the base class the result is a
 * set of Subscription. The filter reads the local set, keeps each subscription whose topic parses
 * as shared, and returns the result as an already completed future.
 */
package clientsession;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import app.clientsession.SharedSubscriptionManager;
import app.clientsession.SubscriptionStore2;

import app.runtime.ClassRegistry;

import handler.AbstractDataPresenter;

import app.client.Subscription;

import request.ClusterMessage;
import request.KeyedRequest;

import subscription.ClientSessionSharedSubscriptionGetRequest;

import responses.ResponseCallback;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import bucket.BucketRegistry;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionFilterHandler extends AbstractDataPresenter {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionFilterHandler.class);

    /**
     * Source of the client's locally stored subscriptions that are filtered.
     */
    @NotNull
    private final SubscriptionStore2 subscriptionClient;
    @NotNull
    private final SharedSubscriptionManager sharedSubscriptionChecker;

    @Inject
    protected SubscriptionFilterHandler(@ClusterQualifier @NotNull final BucketRegistry clusterRegistry,
                                       @ClusterStoreQualifier @NotNull final BucketRegistry clusterStoreRegistry,
                                       @NotNull final ClusterIdGenerator clusterIdGenerator,
                                       final ClusterContext clusterContext,
                                       @NotNull final SubscriptionStore2 subscriptionClient,
                                       @NotNull final SharedSubscriptionManager sharedSubscriptionChecker) {

        // The logger is passed to the base class along with the registries, id generator and the
        // serializer resolved from the cluster context.
        super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get(), log);
        this.subscriptionClient = subscriptionClient;
        this.sharedSubscriptionChecker = sharedSubscriptionChecker;
    }

    public void handle(@NotNull final ClientSessionSharedSubscriptionGetRequest request,
                  @NotNull final ResponseCallback response,
                  @NotNull final String sender) {

       // Delegates to the base class's handle, which drives the request through execute or process
       // and replies on the callback.
       super.handle(request, response, sender);
    }

    @Override
    @NotNull
    protected Class<ImmutableSet<Subscription>> resultType() {
        // Result class taken from ClassRegistry so the base class can type the reply as a set of
        // Subscription.
        return ClassRegistry.subscriptionSetClass();
    }

    @Override
    @NotNull
    public ListenableFuture execute(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // The cast throws ClassCastException for any other KeyedRequest type, so only shared
        // subscription get requests may reach this handler.
        return filterSharedSubscriptions((ClientSessionSharedSubscriptionGetRequest)request, sender);
    }

    public void handle(@NotNull final KeyedRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // The cast makes the call resolve to the typed overload above, which forwards to the base
        // class.
        handle((ClientSessionSharedSubscriptionGetRequest)request, response, sender);
    }

    public void handle(@NotNull final Object request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // Same routing for an untyped request; a request of any other type fails at the cast.
        handle((ClientSessionSharedSubscriptionGetRequest)request, response, sender);
    }

    @Override
    @NotNull
    public ListenableFuture process(@NotNull final ClusterMessage request, @NotNull final String sender) {
        // Same path as execute; either entry point yields the filtered set.
        return filterSharedSubscriptions((ClientSessionSharedSubscriptionGetRequest)request, sender);
    }

    @NotNull
    public ListenableFuture<ImmutableSet<Subscription>> filterSharedSubscriptions(@NotNull final ClientSessionSharedSubscriptionGetRequest request, @NotNull final String sender) {
        // Reads only the subscriptions held on this node for the client; no other node is asked.
        final ImmutableSet<Subscription> subscriptions = subscriptionClient.getLocalSubscriptions(request.getClientId()).getItems();
        final ImmutableSet.Builder<Subscription> builder = ImmutableSet.builder();
        for (final Subscription subscription : subscriptions) {
            // A topic counts as shared exactly when parseSharedSubscription returns non-null. For
            // example, of three local subscriptions where one topic parses, the result holds that
            // one.
            if (SharedSubscriptionManager.parseSharedSubscription(subscription.getTopic()) != null) {
                builder.add(subscription);
            }
        }
        // The result is computed synchronously and wrapped in a completed future; a client without
        // local subscriptions yields an empty set.
        return Futures.immediateFuture(builder.build());
    }
}
