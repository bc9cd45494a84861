/*
 * Tests the subscription store from ClientSessionSubscriptionProvider on injectors built by
 * PersistenceTestInjector. Every change carries a timestamp and a bucket index, and the store
 * keeps a last timestamp per client. The tests check that subscriptions survive reopening, that a
 * later subscription to the same filter replaces an earlier one, which subscribers count as
 * expired, and how clear differs from removeMatching.
 */
package persistence;

import app.client.Subscription;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import core.PersistenceContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.provider.ClientSessionSubscriptionProvider;
import qos.Qos;
import routing.ShardRouter;

import java.io.File;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileClientSessionSubscriptionStoreTest {

    @TempDir
    File home;

    @Test
    void subscriptions_are_added_listed_and_removed_and_survive_reopening() {
        // The bucket is computed before the injector exists and is used for every write and delete
        // of client-1.
        final int bucket = ShardRouter.getBucketIndex("client-1", 4);
        Injector injector = PersistenceTestInjector.create(home);
        SubscriptionPersistence store = injector.getInstance(ClientSessionSubscriptionProvider.class).get();
        store.storeSubscription("client-1", new Subscription("a/b", Qos.AT_LEAST_ONCE), 1L, bucket);
        // a/b arrives again here with QoS 0 at timestamp 2. It replaces the QoS 1 entry from
        // timestamp 1, which leaves two subscriptions rather than three.
        store.storeSubscriptions("client-1", Set.of(new Subscription("c/#", Qos.EXACTLY_ONCE),
                new Subscription("a/b", Qos.AT_MOST_ONCE)), 2L, bucket);
        injector.getInstance(PersistenceContext.class).closeAll();

        injector = PersistenceTestInjector.create(home);
        store = injector.getInstance(ClientSessionSubscriptionProvider.class).get();
        final ImmutableSet<Subscription> subscriptions = store.getSubscriptions("client-1");
        assertEquals(2, subscriptions.size());
        // A second subscription to the same topic filter replaces the first.
        assertTrue(subscriptions.stream().anyMatch(s -> s.getTopicFilter().equals("a/b") && s.getQos() == Qos.AT_MOST_ONCE));

        store.deleteSubscriptions("client-1", bucket);
        assertTrue(store.getSubscriptions("client-1").isEmpty());
        injector.getInstance(PersistenceContext.class).closeAll();
    }

    @Test
    void only_subscriptions_whose_expiry_passed_are_reported_expired() {
        final Injector injector = PersistenceTestInjector.create(home);
        final SubscriptionPersistence store = injector.getInstance(ClientSessionSubscriptionProvider.class).get();
        // All three subscribers go into bucket 0 at timestamp 1. Only old and new then get an
        // expiry, at 100 and 300.
        store.storeSubscription("old", new Subscription("t", Qos.AT_MOST_ONCE), 1L, 0);
        store.storeSubscription("new", new Subscription("t", Qos.AT_MOST_ONCE), 1L, 0);
        store.storeSubscription("kept", new Subscription("t", Qos.AT_MOST_ONCE), 1L, 0);
        store.setSubscriptionExpiry("old", 100L, 0);
        store.setSubscriptionExpiry("new", 300L, 0);

        // Checked at 200, old's expiry of 100 has passed and new's 300 has not, while kept has no
        // expiry set, so old alone is expired.
        assertEquals(Set.of("old"), store.getExpiredSubscribers(200L, 0));
        // The two-argument form returns kept alone although its predicate accepts every id, so
        // subscribers that carry an expiry are left out of it. With true they are included, and
        // the predicate then shuts out kept.
        assertEquals(Set.of("old", "new"), store.getMatchingSubscriberIds(id -> !id.equals("kept"), 0, true));
        assertEquals(Set.of("kept"), store.getMatchingSubscriberIds(id -> true, 0));
        injector.getInstance(PersistenceContext.class).closeAll();
    }

    @Test
    void clear_keeps_the_timestamp_of_the_change_and_removeMatching_drops_only_matching_clients() {
        final Injector injector = PersistenceTestInjector.create(home);
        final SubscriptionPersistence store = injector.getInstance(ClientSessionSubscriptionProvider.class).get();
        final int bucketA = ShardRouter.getBucketIndex("a", 4);
        final int bucketB = ShardRouter.getBucketIndex("b", 4);
        store.addAll("a", Set.of(new Subscription("x", Qos.AT_MOST_ONCE), new Subscription("y", Qos.AT_MOST_ONCE)), 5L, bucketA);
        // Removing x at timestamp 6 leaves y, the only filter still listed for a.
        store.removeAll("a", Set.of("x"), 6L, bucketA);
        assertEquals(Set.of("y"), Set.of(store.getSubscriptions("a").iterator().next().getTopicFilter()));
        store.clear("a", 7L, bucketA);
        assertTrue(store.getSubscriptions("a").isEmpty());
        // The cleared client's record stays, so a replicated change older than the clear can be told apart.
        assertEquals(7L, store.getLastTimestamp("a"));
        // A client that never had a change has no last timestamp.
        assertEquals(null, store.getLastTimestamp("unknown"));

        store.add("b", new Subscription("z", Qos.AT_MOST_ONCE), 8L, bucketB);
        // removeMatching returns the ids it removed and drops their record along with the
        // timestamp, while b's timestamp of 8 is untouched.
        assertEquals(Set.of("a"), store.removeMatching(id -> id.equals("a"), bucketA));
        assertEquals(null, store.getLastTimestamp("a"));
        assertEquals(8L, store.getLastTimestamp("b"));
        injector.getInstance(PersistenceContext.class).closeAll();
    }
}
