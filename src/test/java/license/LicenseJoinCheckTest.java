package license;

import app.license2.LicenseCheckReason;
import app.license2.LicenseService;
import cluster4.CheckResult;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import license2.LicenseCheckHandler;
import license3.JoinLicenseCheckRequest;
import license3.LicenseDetails;
import license3.LicenseType;
import model.License;
import org.junit.jupiter.api.Test;
import responses.ResponseCallback;
import responses.ResponseStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The license check that a node answers when another node joins.
 */
class LicenseJoinCheckTest {

    private static final class Cluster implements LicenseService {
        final Map<String, LicenseDetails> nodes;
        final List<int[]> thresholds = new ArrayList<>();

        Cluster(final Map<String, LicenseDetails> nodes) {
            this.nodes = nodes;
        }

        @Override
        public ListenableFuture<Map<String, LicenseDetails>> fetchAll() {
            return Futures.immediateFuture(nodes);
        }

        @Override
        public ListenableFuture<Void> checkThreshold(final int clusterConnections, final int clusterConnectionsLimit, final int warningThreshold) {
            thresholds.add(new int[]{clusterConnections, clusterConnectionsLimit, warningThreshold});
            return Futures.immediateFuture(null);
        }

        @Override
        public void report(final License l, final LicenseCheckReason reason) {
        }

        @Override
        public void logWarning() {
        }
    }

    private static final class Reply implements ResponseCallback {
        final List<Object> replies = new ArrayList<>();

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
            replies.add(body);
        }

        @Override
        public void reply() {
            replies.add(null);
        }
    }

    private static CheckResult check(final Cluster cluster, final LicenseDetails joining) {
        final Reply reply = new Reply();
        new LicenseCheckHandler(cluster).handle(new JoinLicenseCheckRequest(joining), reply, "joining");
        assertEquals(1, reply.replies.size(), "exactly one reply");
        return assertInstanceOf(CheckResult.class, reply.replies.get(0));
    }

    @Test
    void a_trial_node_joins_a_trial_cluster() {
        final Cluster cluster = new Cluster(Map.of(
                "a", new LicenseDetails(LicenseType.TRIAL, 4),
                "joining", new LicenseDetails(LicenseType.TRIAL, 4)));

        assertTrue(check(cluster, new LicenseDetails(LicenseType.TRIAL, 4)).isSuccess());
    }

    @Test
    void a_trial_node_is_refused_by_a_licensed_cluster() {
        final Cluster cluster = new Cluster(Map.of(
                "a", new LicenseDetails(LicenseType.CPU, 4, "L-1", 8, 10)));

        assertFalse(check(cluster, new LicenseDetails(LicenseType.TRIAL, 4)).isSuccess());
    }

    @Test
    void a_single_node_license_in_use_on_another_node_is_refused() {
        final Cluster cluster = new Cluster(Map.of(
                "a", new LicenseDetails(LicenseType.SINGLE, 4, "L-1")));

        assertFalse(check(cluster, new LicenseDetails(LicenseType.SINGLE, 4, "L-1")).isSuccess());
        assertTrue(check(cluster, new LicenseDetails(LicenseType.SINGLE, 4, "L-2")).isSuccess());
    }

    @Test
    void cpu_license_counts_the_cpus_of_all_nodes_against_its_hard_limit() {
        final Cluster cluster = new Cluster(Map.of(
                "a", new LicenseDetails(LicenseType.CPU, 4, "L-1", 8, 10),
                "b", new LicenseDetails(LicenseType.CPU, 4, "L-1", 8, 10)));

        // 4 + 4 + 4 CPUs exceed the hard limit of 10
        assertFalse(check(cluster, new LicenseDetails(LicenseType.CPU, 4, "L-1", 8, 10)).isSuccess());
        assertTrue(cluster.thresholds.isEmpty());

        // 4 + 4 + 2 CPUs stay within it; the threshold check gets the CPUs, the limit and the hard limit
        assertTrue(check(cluster, new LicenseDetails(LicenseType.CPU, 2, "L-1", 8, 10)).isSuccess());
        assertEquals(List.of(10, 8, 10), List.of(cluster.thresholds.get(0)[0], cluster.thresholds.get(0)[1], cluster.thresholds.get(0)[2]));
    }
}
