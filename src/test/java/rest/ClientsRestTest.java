/*
 * Starts one program for the whole class and calls the client endpoints of its REST API over HTTP,
 * first creating sessions, subscriptions, queued messages or a connection through the injector.
 * The tests share the program, so sessions from one test are still present in the next. Each test
 * therefore uses its own client ids, and the paging test filters the listed ids to its own
 * pattern. Requests go through a helper that sends an empty body with a 20 second timeout.
 */
package rest;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.runtime.ConnectionAttributes;
import app.runtime.Main;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import com.hivemq.bootstrap.ClientConnection;
import core.ClientChannelRegistryImpl;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessageBuilder;
import publish2.PublishInterceptor;
import qos.Qos;
import rest.api.RestApiServer;
import channel.ClientChannelRegistry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MQTT client endpoints of the REST API, tried against the started program.
 */
class ClientsRestTest {

    @TempDir
    static Path home;

    private static Injector injector;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        final int port = ClusterNodeTest.freePort();
        injector = ClusterNodeTest.startProgram(home, "node1", port, "127.0.0.1:" + port);
        // Base URL of the client endpoints on the first port the REST server bound.
        base = "http://127.0.0.1:" + injector.getInstance(RestApiServer.class).getBoundPorts()[0] + "/api/v1/mqtt/clients";
    }

    @AfterAll
    static void stop() {
        Main.stop(injector);
    }

    @Test
    void list_pages_the_client_ids_with_a_next_link() throws Exception {
        // 60 sessions read with limit 50 force at least two pages, so the next link must be
        // followed.
        for (int i = 0; i < 60; i++) {
            session("client-" + i);
        }
        // every id once over the pages, each next link followed
        final List<String> ids = new ArrayList<>();
        for (String path = "?limit=50"; path != null; ) {
            final HttpResponse<String> page = send("GET", path);
            assertEquals(200, page.statusCode(), page.body());
            // Only ids of the form client-N are collected, leaving out sessions that other tests
            // created in the shared program.
            final Matcher id = Pattern.compile("\\{\"id\":\"(client-\\d+)\"").matcher(page.body());
            while (id.find()) {
                ids.add(id.group(1));
            }
            // The next link is captured as its query part only, so it can be appended to base like
            // the first request.
            final Matcher next = Pattern.compile("\"next\":\"/api/v1/mqtt/clients(\\?cursor=[^\"]+)\"").matcher(page.body());
            path = next.find() ? next.group(1) : null;
        }
        // 60 distinct ids show that no client was skipped; a list of exactly 60 shows that none
        // was listed twice across pages.
        assertEquals(60, Set.copyOf(ids).size(), ids.toString());
        assertEquals(60, ids.size(), ids.toString());
        // limit=1 is rejected with 400, while limit=50 above is accepted.
        assertEquals(400, send("GET", "?limit=1").statusCode());
    }

    @Test
    void a_cursor_that_cannot_be_used_is_not_valid_anymore() throws Exception {
        // not a cursor, a position on this node that can't be read, a node not in the cluster
        for (final String cursor : new String[]{"notacursor", "node1\nxyz", "nodeX\n"}) {
            // Strings starting with node are sent URL-safe Base64 encoded without padding, as a
            // node id and a position separated by a newline; notacursor is sent as it is. All
            // three must give 410.
            final HttpResponse<String> response = send("GET", "?cursor=" + (cursor.startsWith("node")
                    ? Base64.getUrlEncoder().withoutPadding().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)) : cursor));
            assertEquals(410, response.statusCode(), cursor + ": " + response.body());
            assertTrue(response.body().contains("Cursor not valid anymore"), response.body());
        }
    }

    @Test
    void details_of_a_client() throws Exception {
        session("details");
        // a message waits in the client's queue
        injector.getInstance(SubscriptionStore2.class)
                .addSubscription("details", new Subscription("plant/#", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
        // A QoS 1 publish on plant/1 matches the plant/# subscription, so one message is queued
        // and the details must report messageQueueSize 1.
        injector.getInstance(PublishInterceptor.class).publish(new PublishMessageBuilder.PacketBuilder().withTopic("plant/1")
                .withQoS(Qos.AT_LEAST_ONCE).withTimestamp(System.currentTimeMillis()).withPayload(new byte[]{1}).build(), "publisher")
                .get(10, TimeUnit.SECONDS);
        final HttpResponse<String> details = send("GET", "/details");
        assertEquals(200, details.statusCode(), details.body());
        assertTrue(details.body().contains("\"id\":\"details\""), details.body());
        assertTrue(details.body().contains("\"connected\":true"), details.body());
        assertTrue(details.body().contains("\"messageQueueSize\":1"), details.body());
    }

    @Test
    void connection_state_of_a_client() throws Exception {
        session("state");
        final HttpResponse<String> state = send("GET", "/state/connection");
        assertEquals(200, state.statusCode(), state.body());
        // The whole body is compared, so any extra field in the connection state fails the test.
        assertEquals("{\"connection\":{\"connected\":true}}", state.body());
    }

    @Test
    void disconnect_closes_the_client_channel() throws Exception {
        session("online");
        // The connection is set as the channel's CONNECTION attribute and added to the registry
        // under online, which lets the endpoint find the channel and close it.
        final EmbeddedChannel channel = new EmbeddedChannel();
        final ClientConnection connection = new ClientConnection(channel, null);
        channel.attr(ConnectionAttributes.CONNECTION).set(connection);
        ((ClientChannelRegistryImpl) injector.getInstance(ClientChannelRegistry.class)).add("online", connection);

        // the disconnect runs on the channel's event loop, which the test drives
        final CompletableFuture<HttpResponse<String>> disconnect = HttpClient.newHttpClient().sendAsync(
                HttpRequest.newBuilder(URI.create(base + "/online/connection")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
        // Up to 1000 rounds of 10 ms, about 10 seconds, each running the tasks queued on the
        // embedded channel until the HTTP call completes.
        for (int i = 0; i < 1000 && !disconnect.isDone(); i++) {
            channel.runPendingTasks();
            Thread.sleep(10);
        }
        assertEquals(204, disconnect.get().statusCode(), disconnect.get().body());
        assertFalse(channel.isOpen());
        // offline was never registered as a connection, so disconnecting it gives 404.
        assertEquals(404, send("DELETE", "/offline/connection").statusCode());
    }

    @Test
    void delete_invalidates_the_client_session() throws Exception {
        session("gone");
        // the client has disconnected; its session waits for it
        injector.getInstance(PersistenceService.class).setSession("gone", false, 3600).get(10, TimeUnit.SECONDS);
        // Deleting the session answers 204 and removes the id from the stored client ids; an id
        // that never had a session gives 404.
        assertEquals(204, send("DELETE", "/gone").statusCode());
        assertFalse(injector.getInstance(PersistenceService.class).getClientIds().get(10, TimeUnit.SECONDS).contains("gone"));
        assertEquals(404, send("DELETE", "/never-was").statusCode());
    }

    @Test
    void subscriptions_of_a_client() throws Exception {
        session("subscriber");
        injector.getInstance(SubscriptionStore2.class)
                .addSubscription("subscriber", new Subscription("plant/+/temperature", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
        final HttpResponse<String> subscriptions = send("GET", "/subscriber/subscriptions");
        assertEquals(200, subscriptions.statusCode(), subscriptions.body());
        assertTrue(subscriptions.body().contains("\"topicFilter\":\"plant/+/temperature\""), subscriptions.body());
    }

    @Test
    void unknown_client_is_not_found() throws Exception {
        // The details, connection and subscriptions of an unknown id all give 404 with the same
        // message naming the id.
        for (final String path : new String[]{"/nobody", "/nobody/connection", "/nobody/subscriptions"}) {
            final HttpResponse<String> response = send("GET", path);
            assertEquals(404, response.statusCode(), path);
            assertTrue(response.body().contains("Client with id 'nobody' not found"), response.body());
        }
    }

    /** A client session as the client's CONNECT creates it. */
    private static void session(final String clientId) throws Exception {
        // Waits up to 10 seconds for the session to be stored before the test goes on.
        injector.getInstance(PersistenceService.class).createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS);
    }

    private static HttpResponse<String> send(final String method, final String path) throws Exception {
        // A new HttpClient per call, no request body for any method, and a 20 second timeout so
        // that a hanging endpoint fails the test instead of blocking it.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(20))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }
}
