/*
 * Unit tests of SessionSubscriptionReplicateRemoveHandler against a ring of three nodes, A, B and
 * C, with no cluster running. The subscription store is a proxy that records each method name and
 * its arguments, and returns an already completed void future. The channel registry and the
 * messenger are proxies that throw AssertionError on any call, so both tests also show the handler
 * never touches them. The callback records each reply status, and counts a reply with only a body,
 * or with no arguments, as OK.
 */
package clientsession;

import app.client.Subscription;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import app.clientsession.SubscriptionStore2;
import bucket.BucketRegistry;
import channel.ClientChannelRegistry;
import client.ClientRef;
import cluster5.ClusterMessenger;
import com.google.common.util.concurrent.Futures;
import config2.ConfigReader;
import net.openhft.hashing.LongHashFunction;
import org.junit.jupiter.api.Test;
import qos.Qos;
import responses.ResponseCallback;
import responses.ResponseStatus;
import subscription.ClientSessionSubscriptionRemoveReplicationRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * A replicated subscription removal reaches the subscription store only on a node that holds a
 * replica of the client's bucket; any other node answers NOT_RESPONSIBLE.
 */
class SubscriptionReplicationHandlerTest {

    /**
     * A new instance, with empty lists, is made for each test method, so recordings never carry
     * over from one test to the next.
     */
    private final List<String> storeCalls = new ArrayList<>();
    private final List<Object[]> storeArgs = new ArrayList<>();
    private final List<ResponseStatus> replies = new ArrayList<>();

    /**
     * Every call answers with a completed void future, so this proxy only suits methods whose
     * return type accepts that future.
     */
    private final SubscriptionStore2 store = (SubscriptionStore2) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SubscriptionStore2.class}, (proxy, method, args) -> {
                storeCalls.add(method.getName());
                storeArgs.add(args);
                return Futures.immediateVoidFuture();
            });

    /**
     * Any call on the returned proxy fails the test with the name of the method that was called.
     */
    private static <T> T unused(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(SubscriptionReplicationHandlerTest.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    throw new AssertionError("not expected: " + method);
                }));
    }

    /**
     * All reply overloads are recorded, so the test sees exactly one entry per reply, whichever
     * overload the handler uses.
     */
    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public <R> void reply(final ResponseStatus status, final R body, final int errorCode) {
            replies.add(status);
        }

        @Override
        public <R> void reply(final ResponseStatus status, final R body) {
            replies.add(status);
        }

        @Override
        public void reply(final ResponseStatus status) {
            replies.add(status);
        }

        @Override
        public <R> void reply(final R body) {
            replies.add(ResponseStatus.OK);
        }

        @Override
        public void reply() {
            replies.add(ResponseStatus.OK);
        }
    };

    private SessionSubscriptionReplicateRemoveHandler handlerOn(final String localNode, final BucketRegistry registry) {
        // The registry fills both registry parameters; the node name given to ClusterIdGenerator
        // decides which node the handler acts as.
        return new SessionSubscriptionReplicateRemoveHandler(store, registry, registry, new ClusterIdGenerator(localNode),
                new ClusterContext(new ConfigReader()), unused(ClientChannelRegistry.class), unused(ClusterMessenger.class));
    }

    private static BucketRegistry registry() {
        // Each test builds its own ring with the same three nodes, so both tests compute the same
        // owner for "client-1".
        final BucketRegistry registry = new BucketRegistry("test", LongHashFunction.xx(), null);
        registry.addNode("A");
        registry.addNode("B");
        registry.addNode("C");
        return registry;
    }

    @Test
    void a_replica_applies_the_removal_with_the_senders_clock() {
        final BucketRegistry registry = registry();
        final String owner = registry.getResponsibleNode("client-1");
        // The assertNotEquals below makes sure the node picked from the ring's list is a node
        // other than the owner.
        final String replica = registry.nodesFor("client-1", 3, true).get(0);
        assertNotEquals(owner, replica);

        // A clock stepped once for the owner; the test expects the store to receive this same
        // value.
        final ClientRef clock = new ClientRef().increment(owner);
        final Subscription subscription = new Subscription("a/b", Qos.AT_LEAST_ONCE);
        handlerOn(replica, registry).handle(new ClientSessionSubscriptionRemoveReplicationRequest(5L, clock, "client-1", subscription),
                callback, owner);

        assertEquals(List.of("replicateRemove"), storeCalls);
        // Argument 1 of the recorded call is the subscription and argument 2 is the clock, as the
        // request carried them.
        assertEquals(subscription, storeArgs.get(0)[1]);
        assertEquals(clock, storeArgs.get(0)[2]);
        // Exactly one OK reply after the store call.
        assertEquals(List.of(ResponseStatus.OK), replies);
    }

    @Test
    void the_owner_of_the_bucket_rejects_a_replicated_removal() {
        final BucketRegistry registry = registry();
        final String owner = registry.getResponsibleNode("client-1");

        // The sender "X" is not in the ring, but the handler runs on the owner, so it rejects the
        // removal.
        handlerOn(owner, registry).handle(new ClientSessionSubscriptionRemoveReplicationRequest(5L, new ClientRef(), "client-1",
                new Subscription("a/b", Qos.AT_MOST_ONCE)), callback, "X");

        // The rejected removal never reaches the store.
        assertEquals(List.of(), storeCalls);
        assertEquals(List.of(ResponseStatus.NOT_RESPONSIBLE), replies);
    }
}
