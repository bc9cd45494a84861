/*
 * Tests of LocalClientDetails on a program started alone with 4 buckets. One test writes a session
 * and a subscription directly into ClientSessionPersistence and SubscriptionPersistence, then
 * reads them back through getSession, along with a client that was never stored. The other test
 * registers a ClientConnection over an EmbeddedChannel in the channel registry, then checks
 * getConnection before it is added, while its channel is open, and after the channel closes.
 */
package persistence.clients;

import app.client.Subscription;
import app.listener.ConnectedListener;
import app.listener.ListenerLimits;
import app.runtime.Main;
import cluster.ClusterNodeTest;
import channel.ClientChannelRegistry;
import clients.ClientDetailResult;
import clients.ConnectionResult;
import clients.LocalClientDetails;
import com.google.inject.Injector;
import com.hivemq.bootstrap.ClientConnection;
import core.ClientChannelRegistryImpl;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.ClientSessionPersistence;
import persistence.SubscriptionPersistence;
import routing.ShardRouter;
import qos.Qos;

import java.io.File;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The node's part of a client's details: the stored session and the live connection. */
class LocalClientDetailsTest {

    /**
     * JUnit fills this field with a fresh folder for each test method.
     */
    @TempDir
    File home;

    /** The program started on the home folder, as a cluster of its own with 4 buckets. */
    private Injector injector() throws Exception {
        // The bucket count of 4 here is the same 4 the first test passes to
        // ShardRouter.getBucketIndex, so its writes go under the bucket this configuration
        // computes.
        return ClusterNodeTest.startProgram(home.toPath(), "persistence.bucket.count=4");
    }

    @Test
    void the_stored_session_gives_the_node_and_subscriptions_and_an_unknown_client_none() throws Exception {
        final Injector injector = injector();
        final int bucket = ShardRouter.getBucketIndex("client-1", 4);
        // The same 7L is passed to both writes; "node-A" is the value that comes back through
        // getSessionId.
        injector.getInstance(ClientSessionPersistence.class).createClientSession("client-1", "node-A", 3600, true, bucket, 7L);
        injector.getInstance(SubscriptionPersistence.class)
                .storeSubscription("client-1", new Subscription("a/b", Qos.AT_LEAST_ONCE), 7L, bucket);

        final LocalClientDetails details = injector.getInstance(LocalClientDetails.class);
        final ConnectionResult session = details.getSession("client-1");
        assertTrue(session.isSessionPresent());
        assertNotNull(session.getConnectionDetails());
        // The node name stored with the session is reported in the session id slot.
        assertEquals("node-A", session.getConnectionDetails().getSessionId());
        // the slot that the client detail view (SessionInfoLayout) shows as the session expiry interval
        assertEquals(3600, session.getConnectionDetails().getWillDelay());
        // Only the single "a/b" subscription was stored.
        assertEquals(1, session.getConnectionDetails().getSubscriptions().size());

        final ConnectionResult unknown = details.getSession("client-2");
        assertFalse(unknown.isSessionPresent());
        // An unknown client gets no details at all, rather than empty ones.
        assertNull(unknown.getDetails());
        Main.stop(injector);
    }

    @Test
    void only_an_active_channel_here_counts_as_connected() throws Exception {
        final Injector injector = injector();
        // The cast gives access to add, which registers the connection directly; it throws
        // ClassCastException if a different registry implementation is bound.
        final ClientChannelRegistryImpl channels = (ClientChannelRegistryImpl) injector.getInstance(ClientChannelRegistry.class);
        final LocalClientDetails details = injector.getInstance(LocalClientDetails.class);
        // No channel has been registered yet, so the client is not accepted.
        assertFalse(details.getConnection("client-1").isAccepted());

        final EmbeddedChannel channel = new EmbeddedChannel();
        // The listener stub supplies only a name and no limits; that name is later read back as
        // the listener name.
        final ClientConnection connection = new ClientConnection(channel, new ConnectedListener() {
            @Override
            public String getName() {
                return "tcp-listener";
            }

            @Override
            public Optional<ListenerLimits> getLimits() {
                return Optional.empty();
            }
        });
        connection.setClientId("client-1");
        connection.setAuthUsername("user");
        connection.setKeepAliveTimeout(60);
        // Registered under the same id the connection carries.
        channels.add("client-1", connection);

        final ClientDetailResult live = details.getConnection("client-1");
        assertTrue(live.isAccepted());
        assertNotNull(live.getConfig());
        assertEquals("user", live.getConfig().getUsername());
        assertEquals("tcp-listener", live.getConfig().getListenerName());
        assertEquals(60, live.getConfig().getKeepAlive());
        // An EmbeddedChannel with no TLS handler is reported as having no TLS.
        assertFalse(live.getConfig().hasTls());

        // Once the channel is closed it is no longer active, and getConnection stops reporting the
        // client as accepted.
        channel.close();
        assertFalse(details.getConnection("client-1").isAccepted());
        Main.stop(injector);
    }
}
