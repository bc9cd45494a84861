/*
 * End-to-end test that starts the whole program in a temporary home folder and stops it again. It
 * writes a settings file with its own ports and a non-default bucket count, then starts the
 * program. Through the returned injector and over HTTP it checks that the settings took effect,
 * the persistence folders exist, the modules started and both web endpoints answer.
 */
package app.runtime;

import app.license3.LicenseManager;
import cluster4.ClusterNodeState;
import cluster5.ClusterNode;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Injector;
import config2.ConfigContext;
import config2.ConfigurationDefaults;
import model.TrialLicense;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import storage.DataDirectory;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static cluster.ClusterNodeTest.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /**
     * Sends a plain GET with a new client and blocks until the whole body has been read as a
     * string.
     */
    static HttpResponse<String> get(final String uri) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void start_runs_in_the_home_folder_with_the_settings_over_the_defaults(@TempDir final Path home) throws Exception {
        final int controlCenterPort = freePort();
        final int restPort = freePort();
        Files.createDirectories(home.resolve("conf"));
        // Each port comes from a separate freePort call, and the cluster transport binds to
        // loopback only. The bucket count of 7 is the value the first assertion reads back through
        // the config reader.
        Files.writeString(home.resolve("conf/settings.properties"), ConfigurationDefaults.bucketCount + "=7\n"
                + "cluster.transport.bind-address=127.0.0.1\ncluster.transport.bind-port=" + freePort() + "\n"
                + "control-center.default.port=" + controlCenterPort + "\nrest-api.default.port=" + restPort + "\n");

        final Injector injector = Main.start(new DataDirectory(home.toFile()));
        try {
            final ConfigContext config = injector.getInstance(ConfigContext.class);
            assertEquals(7, config.getConfigReader().getInt(ConfigurationDefaults.bucketCount));
            // the stores that the core module opens under the data folder
            assertTrue(new File(home.toFile(), "data/persistence/client_session_store").isDirectory());
            assertTrue(new File(home.toFile(), "data/persistence/retained_messages").isDirectory());
            // what the modules started: the trial license and the system gauges
            assertInstanceOf(TrialLicense.class, injector.getInstance(LicenseManager.class).getLicense());
            assertFalse(injector.getInstance(MetricRegistry.class).getGauges().isEmpty());
            // a single node forms its own cluster
            assertEquals(ClusterNodeState.RUNNING, injector.getInstance(ClusterNode.class).getState());
            // the control center and the REST API answer on their ports
            assertEquals(200, get("http://127.0.0.1:" + controlCenterPort + "/").statusCode());
            // A client id that has no session, so the expected answer is 404 with a not-found
            // message.
            final HttpResponse<String> client = get("http://127.0.0.1:" + restPort + "/api/v1/mqtt/clients/nobody");
            assertEquals(404, client.statusCode());
            // The body is passed as the failure message, so a failing run shows what the REST API
            // answered.
            assertTrue(client.body().contains("Client with id 'nobody' not found"), client.body());
        } finally {
            // Kept in finally so the program is stopped even when an assertion fails.
            Main.stop(injector);
        }
    }
}
