/*
 * Tests that start two programs, wait until both rings hold two nodes, and pick a client id that
 * n1 owns. Writes made through n1 then go to the owner, and n2 is checked for the backup copies.
 * Backup state is either polled with await or read once the owner's awaited futures have
 * completed. Each test stops second, then first, in a finally block.
 */
package replication;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.runtime.Main;
import bucket.BucketRegistry;
import clientqueue.AsyncPersistence;
import clientqueue.QueuedMessageStore;
import cluster.sessions.NodeClientFilter;
import cluster4.BulkPersistenceLoader;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import message.Message2;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import payload.PayloadReader;
import persistence.ClientSessionPersistence;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import publish2.PublishService2;
import pubrel.MessageWrapper;
import qos.Qos;
import session.request.OperationResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.awaitQueueSize;
import static cluster.ClusterNodeTest.ownedBy;
import static cluster.ClusterNodeTest.ring;
import static cluster.ClusterNodeTest.startTwoPrograms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two started programs: a client session and a queued message written on the node that owns the
 * client are held by the other node as their replicas.
 */
class QueueAndSessionReplicationTest {

    @Test
    void a_session_and_a_queued_message_reach_the_backup_node(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            final BucketRegistry ring1 = ring(first, 2);
            // The result is not used; the call makes sure n2's ring has two nodes as well before
            // any writes.
            final BucketRegistry ring2 = ring(second, 2);
            // An id that the ring places on n1, so that n1 owns the client and n2 holds its
            // replica.
            final String clientId = ownedBy(ring1, "n1", "client-");
            assertEquals(OperationResult.SUCCESS, first.getInstance(PersistenceService.class)
                    .createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS));
            final PublishMessage publish = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("a/b").withQos(Qos.AT_LEAST_ONCE)
                    .withPayload("42".getBytes(StandardCharsets.UTF_8)).build();
            // Queued on the owner; its replica on n2 is polled for below.
            first.getInstance(AsyncPersistence.class).sendPublish(clientId, publish, false, true, 3600).get(10, TimeUnit.SECONDS);

            // the session's replica, in the session store of n2
            final ClientSessionPersistence sessions2 = second.getInstance(ClientSessionPersistence.class);
            // Polls because the replica can arrive after the owner's future has completed.
            await(() -> sessions2.getSession(clientId, false, false) != null);
            assertNotNull(sessions2.getSession(clientId, false, false));
            // the queue's replica, in the client queues of n2: handed out as to the client that reconnects there
            final AsyncPersistence queues2 = second.getInstance(AsyncPersistence.class);
            final List<PublishMessage> queued = new ArrayList<>();
            // Packet id 1 hands out the first queued message; addAll returns true once the fetch
            // returns anything, which ends the wait.
            await(() -> queued.addAll(Futures.getUnchecked(queues2.fetchByIds(clientId, false, ImmutableIntArray.of(1), Long.MAX_VALUE, null))));
            // Exactly the one publish queued above, with nothing duplicated.
            assertEquals(1, queued.size());
            assertEquals("a/b", queued.get(0).getTopic());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    /**
     * The owner's batched add, hand-out, remove, PUBREL, shared add, in-flight marker and
     * "replicate all" reach the backup node's queues.
     */
    @Test
    void the_other_queue_changes_reach_the_backup_node(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            final BucketRegistry ring1 = ring(first, 2);
            final BucketRegistry ring2 = ring(second, 2);
            final String clientId = ownedBy(ring1, "n1", "client-");
            final AsyncPersistence queues1 = first.getInstance(AsyncPersistence.class);
            final AsyncPersistence queues2 = second.getInstance(AsyncPersistence.class);
            // batched add, the three handed out as 1, 2, 3, then 1 removed and 2 replaced by its PUBREL
            queues1.sendPublishes(clientId, List.of(publish("a/1"), publish("a/2"), publish("a/3")), false, 3600).get(10, TimeUnit.SECONDS);
            // All three are handed out, which gives them packet ids 1, 2 and 3.
            assertEquals(3, queues1.fetchByIds(clientId, false, ImmutableIntArray.of(1, 2, 3), Long.MAX_VALUE, null).get(10, TimeUnit.SECONDS).size());
            // Removes packet 1 on the owner.
            queues1.releaseResource(clientId, 1).get(10, TimeUnit.SECONDS);
            // Replaces packet 2 with its PUBREL on the owner.
            assertTrue(queues1.fetchResult(clientId, 2).get(10, TimeUnit.SECONDS).isEnabled());
            // n2 is read without polling, so these checks expect each change to be on the backup
            // by the time the owner's future completes.
            final List<Message2> replica = queues2.fetchRange(clientId, Long.MAX_VALUE, 10).get(10, TimeUnit.SECONDS);
            // Packet 1 has been removed, so two entries remain.
            assertEquals(2, replica.size());
            // The PUBREL that replaced packet 2 shows up as a MessageWrapper and keeps packet id
            // 2.
            assertTrue(replica.get(0) instanceof MessageWrapper);
            assertEquals(2, replica.get(0).getPacketIdentifier());
            // Packet 3 is still the original publish.
            assertEquals("a/3", ((PublishMessage) replica.get(1)).getTopic());
            assertEquals(3, replica.get(1).getPacketIdentifier());

            // shared queue: in flight to n1 on both nodes until the owner removes the marker
            queues1.sendPublishSimple("group/s", publish("s/1"), true).get(10, TimeUnit.SECONDS);
            // Fetching with sender "n1" marks the message as in flight to n1; its unique id is
            // kept to clear that marker below.
            final PublishMessage inFlight = queues1.fetchPublishes("group/s", 1, Long.MAX_VALUE, "n1").get(10, TimeUnit.SECONDS).get(0);
            assertEquals("n1", queues2.listSubscriptions("group/s", true).get(0).getSenderId());
            queues1.storeLinkAsync("group/s", inFlight.getUniqueId()).get(10, TimeUnit.SECONDS);
            // Once the link is stored, the backup's entry no longer has a sender.
            assertNull(queues2.listSubscriptions("group/s", true).get(0).getSenderId());
            // Clearing the marker keeps the message itself in the backup's queue.
            assertEquals("s/1", ((PublishMessage) queues2.listSubscriptions("group/s", true).get(0).getMessage()).getTopic());

            // replicate all: a queue only n1 holds goes whole to n2
            final PublishMessage stored = publish("r/1");
            // The payload is stored under id 7 and referenced once for this publish id before the
            // message is added through QueuedMessageStore, which leaves this queue on n1 only.
            first.getInstance(PayloadReader.class).put(stored.getPayload(), 7L);
            first.getInstance(PayloadReader.class).incrementReferenceCount(7L, 1L, stored.getPublishId());
            first.getInstance(QueuedMessageStore.class).addMessage("client-r", false, stored, false, false).get(10, TimeUnit.SECONDS);
            // Restores the queued messages for n2, with a filter naming n2 and client-r.
            first.getInstance(BulkPersistenceLoader.class)
                    .restoreQueuedMessages(Set.of("n2"), new NodeClientFilter("n2", Set.of("client-r"))).get(10, TimeUnit.SECONDS);
            // The queue that only n1 held now has its message on n2.
            assertEquals("r/1", ((PublishMessage) queues2.listSubscriptions("client-r", false).get(0).getMessage()).getTopic());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    /**
     * A message published on n2 for a client of n1 keeps its unique id in n1's copy and in n2's backup copy, so
     * after the client's read on n1 and n1's stop, n2 reports the queue size its queue holds.
     */
    @Test
    void both_copies_of_a_message_published_on_the_backup_node_keep_its_unique_id(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // n1 owns the client, so its queue lives on n1 and its backup on n2.
            final String clientId = ownedBy(ring(first, 2), "n1", "client-");
            ring(second, 2);
            first.getInstance(PersistenceService.class).createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS);
            first.getInstance(SubscriptionStore2.class).addSubscription(clientId, new Subscription("jobs/#", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
            // n2's first: an entry the backup cannot match by unique id before one it can is marked uncounted
            for (int i = 1; i >= 0; i--) {
                // Trace: the first pass (i = 1) publishes jobs/1 through n2 with cluster id n2 and
                // payload {1}; the second pass (i = 0) publishes jobs/0 through n1 with cluster id
                // n1 and payload {0}.
                nodes[i].getInstance(PublishService2.class).publish(new PublishMessageBuilder.PacketBuilder().withTopic("jobs/" + i).withQos(Qos.AT_LEAST_ONCE)
                        .withClusterId("n" + (i + 1)).withPayload(new byte[]{(byte) i}).build(), "publisher").get(10, TimeUnit.SECONDS);
            }
            // The client's read on n1 hands out both messages as packet ids 1 and 2.
            assertEquals(2, first.getInstance(AsyncPersistence.class)
                    .fetchByIds(clientId, false, ImmutableIntArray.of(1, 2), Long.MAX_VALUE, null).get(10, TimeUnit.SECONDS).size());
            // Collects the unique ids of each node's queue in order, first n1 and then n2.
            final List<List<String>> uniqueIds = new ArrayList<>();
            for (final Injector node : nodes) {
                uniqueIds.add(node.getInstance(AsyncPersistence.class).listSubscriptions(clientId, false).stream()
                        .map(entry -> ((PublishMessage) entry.getMessage()).getUniqueId()).toList());
            }
            // The lists match only if both copies hold the same unique ids in the same order.
            assertEquals(uniqueIds.get(0), uniqueIds.get(1));

            // With n1 stopped, the queue size can only come from n2's own copy.
            Main.stop(first);
            // Waits until n2 reports a size of 2 and returns the response body, which is checked
            // as JSON text.
            final String body = awaitQueueSize(second, clientId, 2);
            assertTrue(body.contains("\"messageQueueSize\":2"), body);
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    /**
     * Each publish carries cluster id n1, a publish id from the topic's hashCode, and the topic's
     * bytes as its payload; for "r/1", this is the publish id the payload reference above is
     * counted against.
     */
    private static PublishMessage publish(final String topic) {
        return new PublishMessageBuilder.PacketBuilder().withTopic(topic).withQos(Qos.AT_LEAST_ONCE).withClusterId("n1").withPublishId(topic.hashCode())
                .withPayload(topic.getBytes(StandardCharsets.UTF_8)).build();
    }
}
