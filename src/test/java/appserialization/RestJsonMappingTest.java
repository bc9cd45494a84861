/*
 * Tests the JSON that the REST API's Jackson mapper writes and reads: a subscription with enum
 * names and without null fields, and a millisecond timestamp as an ISO-8601 date-time. The last
 * test starts the whole program, stores a subscription for a client and checks the same shape in a
 * real REST response.
 */
package appserialization;

import app.client.Subscription;
import app.retain.RetainHandling;
import app.serializer.DateTimeConverter;
import app.serializer.ObjectMapperResolver;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JSON forms that the REST API's mapper (ObjectMapperResolver) gives its bodies.
 */
class RestJsonMappingTest {

    /**
     * The mapper comes from the resolver's getContext, here called with the Subscription type.
     */
    private final ObjectMapper mapper = new ObjectMapperResolver().getContext(Subscription.class);

    @Test
    void a_subscription_is_written_with_named_qos_and_read_back() throws Exception {
        // The arguments are the topic filter, QoS and retain handling, then two flags and a null
        // subscription identifier; the first flag is the one read back as retainAsPublished.
        final Subscription subscription = new Subscription("a/+/c", Qos.EXACTLY_ONCE, RetainHandling.DO_NOT_SEND, true, false, null);

        final JsonNode json = mapper.readTree(mapper.writeValueAsString(subscription));
        assertEquals("EXACTLY_ONCE", json.get("qos").asText());
        assertEquals("DO_NOT_SEND", json.get("retainHandling").asText());
        // null fields are left out
        assertFalse(json.has("subscriptionIdentifier"));

        // The filter is written under another name, topicFilter, as the response in the last test
        // shows.
        assertFalse(json.has("topic"));

        final Subscription read = mapper.readValue(json.toString(), Subscription.class);
        assertEquals("a/+/c", read.getTopicFilter());
        assertEquals(Qos.EXACTLY_ONCE, read.getQos());
        assertEquals(RetainHandling.DO_NOT_SEND, read.getRetainHandling());
        assertEquals(true, read.getRetainAsPublished());
        assertNull(read.getSubscriptionIdentifier());
    }

    /**
     * Holds a millisecond timestamp with the converter's own serializer and deserializer on it, so
     * the test runs them through the resolver's mapper.
     */
    static class Stamped {
        @JsonProperty("at")
        @JsonSerialize(using = DateTimeConverter.DateTimeSerializer.class)
        @JsonDeserialize(using = DateTimeConverter.DateTimeDeserializer.class)
        final Long at;

        /**
         * Lets Jackson set the final field through the constructor.
         */
        @JsonCreator
        Stamped(@JsonProperty("at") final Long at) {
            this.at = at;
        }
    }

    @Test
    void a_point_in_time_is_written_as_iso_date_time_and_read_back() throws Exception {
        final String json = mapper.writeValueAsString(new Stamped(1714558530123L));
        // Written in UTC with a Z suffix and all three millisecond digits.
        assertEquals("{\"at\":\"2024-05-01T10:15:30.123Z\"}", json);

        // The same instant written with a +02:00 offset and the hour two higher reads back to the
        // same milliseconds, so the offset is applied when reading.
        assertEquals(1714558530123L, mapper.readValue("{\"at\":\"2024-05-01T12:15:30.123+02:00\"}", Stamped.class).at);
    }

    @Test
    void the_started_rest_api_writes_a_client_subscription_with_named_qos_and_retain_handling(
            @TempDir final java.nio.file.Path home) throws Exception {
        final com.google.inject.Injector injector = cluster.ClusterNodeTest.startProgram(home);
        try {
            // Creates the client's session and waits up to 10 seconds, so it exists before its
            // subscription is stored and the request is sent.
            injector.getInstance(app.clientsession.PersistenceService.class)
                    .createSession("json-client", false, 3600, null, null).get(10, java.util.concurrent.TimeUnit.SECONDS);
            injector.getInstance(app.clientsession.SubscriptionStore2.class).addSubscription("json-client",
                    new Subscription("a/+/c", Qos.EXACTLY_ONCE, RetainHandling.DO_NOT_SEND, true, false, null))
                    .get(10, java.util.concurrent.TimeUnit.SECONDS);
            // Uses the port the REST server actually bound, taken from its first bound port.
            final int port = injector.getInstance(rest.api.RestApiServer.class).getBoundPorts()[0];
            final java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                            "http://127.0.0.1:" + port + "/api/v1/mqtt/clients/json-client/subscriptions")).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), response.body());

            // A plain ObjectMapper reads the response, so the check does not depend on the
            // resolver's settings. items[0] is the one subscription stored above.
            final JsonNode item = new ObjectMapper().readTree(response.body()).get("items").get(0);
            assertEquals("a/+/c", item.get("topicFilter").asText(), response.body());
            assertEquals("EXACTLY_ONCE", item.get("qos").asText(), response.body());
            assertEquals("DO_NOT_SEND", item.get("retainHandling").asText(), response.body());
            assertTrue(item.get("retainAsPublished").asBoolean(), response.body());
            // the mapper leaves null fields out
            assertFalse(item.has("subscriptionIdentifier"), response.body());
        } finally {
            app.runtime.Main.stop(injector);
        }
    }
}
