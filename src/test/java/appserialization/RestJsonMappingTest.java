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
import qos.Qos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The JSON forms that the REST API's mapper (ObjectMapperResolver) gives its bodies.
 */
class RestJsonMappingTest {

    private final ObjectMapper mapper = new ObjectMapperResolver().getContext(Subscription.class);

    @Test
    void a_subscription_is_written_with_named_qos_and_read_back() throws Exception {
        final Subscription subscription = new Subscription("a/+/c", Qos.EXACTLY_ONCE, RetainHandling.DO_NOT_SEND, true, false, null);

        final JsonNode json = mapper.readTree(mapper.writeValueAsString(subscription));
        assertEquals("EXACTLY_ONCE", json.get("qos").asText());
        assertEquals("DO_NOT_SEND", json.get("retainHandling").asText());
        // null fields are left out
        assertFalse(json.has("subscriptionIdentifier"));

        assertFalse(json.has("topic"));

        final Subscription read = mapper.readValue(json.toString(), Subscription.class);
        assertEquals("a/+/c", read.getTopicFilter());
        assertEquals(Qos.EXACTLY_ONCE, read.getQos());
        assertEquals(RetainHandling.DO_NOT_SEND, read.getRetainHandling());
        assertEquals(true, read.getRetainAsPublished());
        assertNull(read.getSubscriptionIdentifier());
    }

    static class Stamped {
        @JsonProperty("at")
        @JsonSerialize(using = DateTimeConverter.DateTimeSerializer.class)
        @JsonDeserialize(using = DateTimeConverter.DateTimeDeserializer.class)
        final Long at;

        @JsonCreator
        Stamped(@JsonProperty("at") final Long at) {
            this.at = at;
        }
    }

    @Test
    void a_point_in_time_is_written_as_iso_date_time_and_read_back() throws Exception {
        final String json = mapper.writeValueAsString(new Stamped(1714558530123L));
        assertEquals("{\"at\":\"2024-05-01T10:15:30.123Z\"}", json);

        assertEquals(1714558530123L, mapper.readValue("{\"at\":\"2024-05-01T12:15:30.123+02:00\"}", Stamped.class).at);
    }
}
