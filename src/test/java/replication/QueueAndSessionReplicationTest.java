package replication;

import app.clientsession.PersistenceService;
import app.runtime.Main;
import bucket.BucketRegistry;
import clientqueue.AsyncPersistence;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import com.google.inject.Key;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.ClientSessionPersistence;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;
import qualifiers.ClusterQualifier;
import session.request.OperationResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.freePort;
import static cluster.ClusterNodeTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Two started programs: a client session and a queued message written on the node that owns the
 * client are held by the other node as their replicas.
 */
class QueueAndSessionReplicationTest {

    @Test
    void a_session_and_a_queued_message_reach_the_backup_node(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final int port1 = freePort();
        final int port2 = freePort();
        final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2;
        final Injector first = startProgram(home1, "n1", port1, peers);
        final Injector second = startProgram(home2, "n2", port2, peers);
        try {
            final BucketRegistry ring1 = first.getInstance(Key.get(BucketRegistry.class, ClusterQualifier.class));
            final BucketRegistry ring2 = second.getInstance(Key.get(BucketRegistry.class, ClusterQualifier.class));
            await(() -> ring1.size() == 2 && ring2.size() == 2);
            String clientId = null;
            for (int i = 0; clientId == null; i++) {
                if ("n1".equals(ring1.getResponsibleNode("client-" + i))) {
                    clientId = "client-" + i;
                }
            }
            assertEquals(OperationResult.SUCCESS, first.getInstance(PersistenceService.class)
                    .createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS));
            final PublishMessage publish = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("a/b").withQos(Qos.AT_LEAST_ONCE)
                    .withPayload("42".getBytes(StandardCharsets.UTF_8)).build();
            first.getInstance(AsyncPersistence.class).sendPublish(clientId, publish, false, true, 3600).get(10, TimeUnit.SECONDS);

            // the session's replica, in the session store of n2
            final ClientSessionPersistence sessions2 = second.getInstance(ClientSessionPersistence.class);
            final String id = clientId;
            await(() -> sessions2.getSession(id, false, false) != null);
            assertNotNull(sessions2.getSession(clientId, false, false));
            // the queue's replica, in the client queues of n2: handed out as to the client that reconnects there
            final AsyncPersistence queues2 = second.getInstance(AsyncPersistence.class);
            final List<PublishMessage> queued = new ArrayList<>();
            await(() -> queued.addAll(Futures.getUnchecked(queues2.fetchByIds(id, false, ImmutableIntArray.of(1), Long.MAX_VALUE, null))));
            assertEquals(1, queued.size());
            assertEquals("a/b", queued.get(0).getTopic());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }
}
