/*
 * Checks that a keyed request sent to a node that does not own its key is refused with
 * NOT_RESPONSIBLE, while the owner answers. Two nodes are started with the same peer list, and
 * each gets a test handler that replies with its own cluster id. A key owned by n2 is then sent to
 * both nodes from the other one. The ClusterNodeTest helper owns the started nodes and stops them
 * after each test.
 */
package handlers;

import app.cluster4.ClusterIdGenerator;
import app.cluster4.ClusterContext;
import bucket.BucketRegistry;
import callback.ResponseClassCallback;
import cluster.ClusterNodeTest;
import cluster5.ClusterMessageHandler;
import cluster5.ClusterMessenger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Injector;
import com.google.inject.Key;
import exceptions.RequestDeniedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import request.ClusterMessage;
import request.KeyedRequest;
import responses.ResponseStatus;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A keyed request is answered only by the node that owns its key: another node answers
 * NOT_RESPONSIBLE, which the sender's callback receives.
 */
class KeyedHandlerTest {

    /**
     * JUnit creates a fresh instance per test method by default, so each test gets its own set of
     * nodes.
     */
    private final ClusterNodeTest cluster = new ClusterNodeTest();

    @AfterEach
    void stop() {
        cluster.stop();
    }

    /**
     * A minimal keyed request: the key it is built with is returned as its request name, and the
     * type is a fixed string.
     */
    public static class OwnerRequest implements KeyedRequest {
        private final String key;

        public OwnerRequest(final String key) {
            this.key = key;
        }

        @Override
        public String getRequestName() {
            return key;
        }

        @Override
        public String getRequestType() {
            return "OwnerRequest";
        }
    }

    /**
     * Answers with the id of the node that handled the request.
     */
    static class OwnerHandler extends requesthandler.AbstractRequestHandler {
        /**
         * Every dependency comes from the given node's injector, so the handler sees that node's
         * bucket registries and id generator.
         */
        OwnerHandler(final Injector node) {
            super(node.getInstance(Key.get(BucketRegistry.class, ClusterQualifier.class)),
                    node.getInstance(Key.get(BucketRegistry.class, ClusterStoreQualifier.class)),
                    node.getInstance(ClusterIdGenerator.class),
                    node.getInstance(ClusterContext.class).getSerializer(),
                    LoggerFactory.getLogger(OwnerHandler.class));
        }

        /**
         * String, matching the String.class the sender asks the reply to be read as.
         */
        @Override
        protected Class<?> getResultType() {
            return String.class;
        }

        /**
         * Neither overload looks at the key; both reply at once with the handling node's id. The
         * refusal the test expects from n1 is left to the code around these methods.
         */
        @Override
        public ListenableFuture handle(final KeyedRequest request, final String sender) {
            return Futures.immediateFuture(idGenerator.getClusterId());
        }

        @Override
        public ListenableFuture handle(final ClusterMessage request, final String sender) {
            return Futures.immediateFuture(idGenerator.getClusterId());
        }
    }

    /**
     * Sends the key from one node to the named target. A denied request fails the returned future,
     * and get then throws an ExecutionException wrapping the denial.
     */
    static ListenableFuture<String> send(final Injector from, final String to, final String key) {
        return from.getInstance(ClusterMessenger.class).sendRequestAsync(new OwnerRequest(key), to, String.class)
                .submit(new ResponseClassCallback<String, OwnerRequest>(String.class));
    }

    @Test
    void keyed_request_is_answered_by_its_owner_only() throws Exception {
        final int port1 = ClusterNodeTest.freePort();
        final int port2 = ClusterNodeTest.freePort();
        final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2;
        final Injector first = cluster.startNode("n1", port1, peers);
        final Injector second = cluster.startNode("n2", port2, peers);
        // Handlers are registered after start, directly on each node's message handler, so both
        // nodes can answer OwnerRequest.
        first.getInstance(ClusterMessageHandler.class).register(OwnerRequest.class, new OwnerHandler(first));
        second.getInstance(ClusterMessageHandler.class).register(OwnerRequest.class, new OwnerHandler(second));
        final BucketRegistry buckets = ClusterNodeTest.ring(first, 2);

        // Picks a key with the prefix "client-" that the two-node ring places on n2, so n1 is the
        // non-owner.
        final String key = ClusterNodeTest.ownedBy(buckets, "n2", "client-");
        // the key belongs to n2: n1 answers NOT_RESPONSIBLE over the wire, n2 answers itself
        final ExecutionException notResponsible = assertThrows(ExecutionException.class,
                () -> send(second, "n1", key).get(10, TimeUnit.SECONDS));
        // The denial has to reach the sender as a RequestDeniedException carrying the status, not
        // as some other failure.
        assertTrue(notResponsible.getCause() instanceof RequestDeniedException);
        assertEquals(ResponseStatus.NOT_RESPONSIBLE, ((RequestDeniedException) notResponsible.getCause()).getStatus());
        // Sent from n1 to the owner, n2, which handles it and answers with its cluster id, "n2".
        assertEquals("n2", send(first, "n2", key).get(10, TimeUnit.SECONDS));
    }

}
