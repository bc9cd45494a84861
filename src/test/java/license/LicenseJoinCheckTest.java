/*
 * Tests the license check a node runs when another node joins. Three tests call
 * LicenseCheckHandler directly, with a fake LicenseService (Cluster) holding the nodes' license
 * details and a Reply that records each reply. check() requires exactly one reply, and it must be
 * a CheckResult. The last test starts two trial programs and uses the cluster messenger for
 * license info, a join check, connection-threshold logging and a license-changed check.
 */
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

import app.license3.LicenseManager;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import license3.LicenseCheckRequest;
import log.LogRequestHandler;
import org.slf4j.LoggerFactory;
import app.runtime.Main;
import callback.ResponseClassCallback;
import cluster.ClusterNodeTest;
import cluster5.ClusterMessenger;
import com.google.inject.Injector;
import license3.LicenseDetailsFactory;
import org.junit.jupiter.api.io.TempDir;
import storage.DataDirectory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static cluster.ClusterNodeTest.await;

/**
 * The license check that a node answers when another node joins: between two started programs on
 * the trial license, and for licensed clusters (no license file can be verified at the start) over
 * the handler with the nodes' details given.
 */
class LicenseJoinCheckTest {

    /**
     * fetchAll returns the given node map as is, checkThreshold records its three arguments, and
     * report and logWarning do nothing.
     */
    private static final class Cluster implements LicenseService {
        final Map<String, LicenseDetails> nodes;
        /**
         * One int[] per checkThreshold call, so tests can see whether the handler got that far and
         * with which numbers.
         */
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

    /**
     * The overloads that take a status record only the status, the body-only overload records the
     * body, and the empty one records null. A CheckResult therefore shows up only when it is sent
     * through reply(body).
     */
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

    /**
     * "joining" is passed as the sender's name. The handler is given the joining node's details
     * inside a JoinLicenseCheckRequest.
     */
    private static CheckResult check(final Cluster cluster, final LicenseDetails joining) {
        final Reply reply = new Reply();
        new LicenseCheckHandler(cluster).handle(new JoinLicenseCheckRequest(joining), reply, "joining");
        assertEquals(1, reply.replies.size(), "exactly one reply");
        return assertInstanceOf(CheckResult.class, reply.replies.get(0));
    }

    @Test
    void a_trial_node_is_refused_by_a_licensed_cluster() {
        // The arguments read as type, CPUs, license id, limit and hard limit, matching the
        // threshold trace further down.
        final Cluster cluster = new Cluster(Map.of(
                "a", new LicenseDetails(LicenseType.CPU, 4, "L-1", 8, 10)));

        // A trial node joining a cluster that runs a CPU license fails.
        assertFalse(check(cluster, new LicenseDetails(LicenseType.TRIAL, 4)).isSuccess());
    }

    @Test
    void a_single_node_license_in_use_on_another_node_is_refused() {
        final Cluster cluster = new Cluster(Map.of(
                "a", new LicenseDetails(LicenseType.SINGLE, 4, "L-1")));

        // A single-node license id already held by node "a" is refused, and a different id, L-2,
        // passes.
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
        // A refused join never reaches the threshold check.
        assertTrue(cluster.thresholds.isEmpty());

        // 4 + 4 + 2 CPUs stay within it; the threshold check gets the CPUs, the limit and the hard limit
        assertTrue(check(cluster, new LicenseDetails(LicenseType.CPU, 2, "L-1", 8, 10)).isSuccess());
        // The first recorded call is (10, 8, 10): 4 + 4 + 2 CPUs, the limit of 8 and the hard
        // limit of 10. Ten CPUs are over the limit but not over the hard limit, so the check
        // passes.
        assertEquals(List.of(10, 8, 10), List.of(cluster.thresholds.get(0)[0], cluster.thresholds.get(0)[1], cluster.thresholds.get(0)[2]));
    }

    @Test
    void two_started_trial_programs_answer_license_info_and_pass_the_join_check(@TempDir final Path home1,
                                                                                @TempDir final Path home2) throws Exception {
        final Injector[] nodes = ClusterNodeTest.startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // Waits until the first node sees both members before any cluster request is sent.
            await(() -> first.getInstance(ClusterMessenger.class).getMembers().size() == 2);
            // license info requests to every node (asked again until the joining node answers): both run on the trial license
            final List<Map<String, LicenseDetails>> answers = new ArrayList<>();
            // Each attempt appends its answer. An exception counts as not yet, and waiting
            // continues until the latest map has two nodes.
            await(() -> {
                try {
                    answers.add(first.getInstance(LicenseService.class).fetchAll().get(10, TimeUnit.SECONDS));
                } catch (final Exception e) {
                    return false;
                }
                return answers.get(answers.size() - 1).size() == 2;
            });
            final Map<String, LicenseDetails> all = answers.get(answers.size() - 1);
            assertEquals(Map.of("n1", LicenseType.TRIAL, "n2", LicenseType.TRIAL),
                    Map.of("n1", all.get("n1").getLicenseType(), "n2", all.get("n2").getLicenseType()));

            // the first node's license, checked by the second as a joining node's
            final LicenseDetails own = LicenseDetailsFactory.create(first.getInstance(LicenseManager.class).getLicense(),
                    first.getInstance(DataDirectory.class));
            // Sends the first node's own details to n2 as a join check and reads the reply as a
            // CheckResult.
            final CheckResult result = first.getInstance(ClusterMessenger.class)
                    .sendRequestAsync(new JoinLicenseCheckRequest(own), "n2", CheckResult.class)
                    .submit(new ResponseClassCallback<CheckResult, JoinLicenseCheckRequest>(CheckResult.class))
                    .get(10, TimeUnit.SECONDS);
            assertTrue(result.isSuccess());

            // the connection threshold check logs on every node; the node-count request is answered
            final Logger remoteLog = (Logger) LoggerFactory.getLogger(LogRequestHandler.class);
            // A logback appender drops events until it is started, so start comes before attaching
            // it.
            final ListAppender<ILoggingEvent> logged = new ListAppender<>();
            logged.start();
            remoteLog.addAppender(logged);
            try {
                final LicenseService licenses = first.getInstance(LicenseService.class);
                // 110 connections, with limit 100 and threshold 120, should log a warning; 130 in
                // the next call should log an error.
                licenses.checkThreshold(110, 100, 120).get(10, TimeUnit.SECONDS);
                licenses.checkThreshold(130, 100, 120).get(10, TimeUnit.SECONDS);
                // Both programs run in this JVM, so one logger sees the events of both nodes: one
                // WARN and one ERROR per node. Sorting by level removes any dependence on arrival
                // order.
                assertEquals(List.of(Level.WARN, Level.WARN, Level.ERROR, Level.ERROR),
                        logged.list.stream().map(ILoggingEvent::getLevel).sorted((a, b) -> a.levelInt - b.levelInt).toList());
            } finally {
                // Detached in finally, so later code does not keep feeding this appender.
                remoteLog.detachAppender(logged);
            }
            // get waits for n2's answer to the license-changed check and throws if the request
            // fails.
            first.getInstance(ClusterMessenger.class)
                    .sendRequestAsync(new LicenseCheckRequest(own, LicenseCheckReason.LICENSE_CHANGED), "n2", Void.class)
                    .submit(new ResponseClassCallback<Void, LicenseCheckRequest>(Void.class)).get(10, TimeUnit.SECONDS);
        } finally {
            // Both programs are stopped, second then first, whatever the outcome.
            Main.stop(second);
            Main.stop(first);
        }
    }
}
