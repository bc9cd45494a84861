/*
 * Builds a TraceFilter from a recording config with one client id regex, one topic regex and the
 * publish packet type, and checks which publishes matches2 lets through.
 */
package trace;

import app.filter.PacketFilter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import org.junit.jupiter.api.Test;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;
import tracing.TraceFilter;

import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Which packets a recording writes: its packet kinds, client id and topic filters.
 */
class TraceFilterTest {

    private static PublishMessage publish(final String topic) {
        return new PublishMessageBuilder.PacketBuilder()
                .withTopic(topic)
                .withQos(Qos.AT_LEAST_ONCE)
                .withPayload(new byte[]{1})
                .build();
    }

    private static TraceFilter filter(final String clientIdRegex, final String topicRegex) {
        // Active from now for one hour and limited to PublishMessage packets; each filter gets its
        // own new MetricRegistry.
        final PacketFilter config = new PacketFilter.Builder()
                .setId("my-recording")
                .addClientId(clientIdRegex)
                .addTopic(topicRegex)
                .addPacketType(PublishMessage.class)
                .setStartTime(LocalDateTime.now())
                .setExpiryTime(LocalDateTime.now().plusHours(1))
                .build();
        return new TraceFilter(config, new MetricRegistry());
    }

    @Test
    void publish_passes_only_when_client_id_and_topic_match_the_whole_regex() {
        final TraceFilter filter = filter("sensor-.*", "plant/.*");

        assertTrue(filter.matches2("sensor-1", publish("plant/line-2")));
        // Client id and topic must both match: gateway-1 fails the client regex, and office/line-2
        // fails the topic regex.
        assertFalse(filter.matches2("gateway-1", publish("plant/line-2")));
        assertFalse(filter.matches2("sensor-1", publish("office/line-2")));
        // xplant/line-2 contains plant/ but does not match the whole regex, so it is rejected.
        assertFalse(filter.matches2("sensor-1", publish("xplant/line-2")));
    }

    @Test
    void invalid_regex_is_left_out_and_the_other_filters_still_apply() {
        // [ does not compile, so the client id filter is left out; any client passes, while
        // plant/.* still rejects office/a.
        final TraceFilter filter = filter("[", "plant/.*");

        assertTrue(filter.matches2("any-client", publish("plant/a")));
        assertFalse(filter.matches2("any-client", publish("office/a")));
    }
}
