/*
 * Decides whether a packet from a client belongs in a recording, using the filter's packet types,
 * client-id regexes and topic regexes. Patterns are compiled once in the constructor into reusable
 * Matchers, and invalid ones are dropped with a warning. matches2 checks the type, then the client
 * id, then the topic, stopping at the first failure, and times each call in the metric registry.
 * An empty pattern list accepts everything for its check.
 */
package tracing;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;
import publish.PublishMessageCopy;
import subscribe.SubscribePacket;
import app.client.Subscription;
import app.mqtt2.UnsubscribePacket2;
import app.mqtt.MqttPacket;
import app.filter.PacketFilter;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceFilter {

    private static final Logger logger = LoggerFactory.getLogger(TraceFilter.class);

    public static final String timerName = "com.hivemq.tracing.matcher.time";

    private final ImmutableSet<Class<? extends MqttPacket>> recordedTypes;

    /**
     * Reused across calls via reset, so each Matcher holds state from its last match.
     */
    private final ImmutableList<Matcher> clientIdMatchers;

    private final ImmutableList<Matcher> topicMatchers;

    @NotNull
    private final MetricRegistry metricRegistry;

    public TraceFilter(@NotNull final PacketFilter configuration, @NotNull final MetricRegistry metricRegistry) {
        Preconditions.checkNotNull(configuration);
        Preconditions.checkNotNull(metricRegistry);
        this.metricRegistry = metricRegistry;
        this.recordedTypes = ImmutableSet.copyOf(configuration.getPacketTypes());
        long start = System.currentTimeMillis();
        this.clientIdMatchers = compileMatchers(configuration.getClientIds());
        // Topic patterns apply only when a PUBLISH, SUBSCRIBE or UNSUBSCRIBE type is recorded;
        // otherwise the list stays empty and every packet passes the topic check.
        if (recordedTypes.contains(PublishMessage.class) || recordedTypes.contains(SubscribePacket.class) || recordedTypes.contains(UnsubscribePacket2.class)) {
            this.topicMatchers = compileMatchers(configuration.getTopics());
        } else {
            logger.trace("Topic Filters are not used for current Client Recording since neither PUBLISH, SUBSCRIBE nor UNSUBSCRIBE packets are configured");
            this.topicMatchers = ImmutableList.of();
        }
        logger.debug("Created {} regex expression matchers in {}ms for the current Client Trace Configuration", clientIdMatchers.size() + topicMatchers.size(), System.currentTimeMillis() - start);
    }

    private ImmutableList<Matcher> compileMatchers(final Collection<String> input) {
        final ImmutableList.Builder<Matcher> builder = ImmutableList.builder();
        for (final String pattern : input) {
            try {
                logger.trace("Compiling pattern {}", pattern);
                // Bound to an empty string now and reset to the real input in anyMatches.
                final Matcher matcher = Pattern.compile(pattern).matcher("");
                builder.add(matcher);
            } catch (PatternSyntaxException e) {
                // Because invalid patterns are skipped, if every client-id pattern is invalid the
                // list is empty and all clients match.
                logger.warn("The Regex pattern {} is invalid for trace recording. Ignoring the pattern", pattern);
            }
        }
        return builder.build();
    }

    public boolean matches2(@NotNull final String clientId, @NotNull final MqttPacket packet) {
        Preconditions.checkNotNull(clientId);
        Preconditions.checkNotNull(packet);
        // try-with-resources stops the timer on every return path, including the early false
        // returns.
        try (Timer.Context ignored = metricRegistry.timer(timerName).time()) {

            // Example: types {PUBLISH}, client patterns [sensor-.*] and topic patterns [a/.*].
            // sensor-1 publishing to a/b passes all three checks, publishing to b/c fails the
            // topic check, and a SUBSCRIBE fails here.
            if (!isRecorded(packet)) {
                return false;
            }

            if (!matchesClientId(clientId)) {
                return false;
            }

            if (!matchesPacket(packet)) {
                return false;
            }

            return true;
        }
    }

    private boolean matchesPacket(final MqttPacket packet) {
        if (topicMatchers.isEmpty()) {
            return true;
        }
        if (packet instanceof PublishMessage) {
            final PublishMessage publishMessage = (PublishMessage) packet;
            return matchesTopicFilter(publishMessage.getTopic());
        } else if (packet instanceof SubscribePacket) {
            final SubscribePacket subscribe = (SubscribePacket) packet;
            return matchesSubscribe(subscribe);
        } else if (packet instanceof UnsubscribePacket2) {
            final UnsubscribePacket2 unsubscribe = (UnsubscribePacket2) packet;
            return matchesUnsubscribe(unsubscribe);
        }
        // Packets of other recorded types carry no topic and pass even when topic patterns exist.
        return true;
    }

    private boolean matchesClientId(final String clientId) {
        if (clientIdMatchers.isEmpty()) {
            return true;
        }
        return matchesClientIdFilter(clientId);
    }

    private boolean isRecorded(final MqttPacket packet) {
        // Exact class comparison, so subclasses of a recorded type do not count unless they are
        // handled like PublishMessageCopy below.
        final Class<? extends MqttPacket> type = packet.getClass();
        // copies of PUBLISH packets count as PUBLISH
        if (type.equals(PublishMessageCopy.class)) {
            return recordedTypes.contains(PublishMessage.class);
        } else {
            return recordedTypes.contains(type);
        }
    }

    private boolean matchesSubscribe(final SubscribePacket subscribe) {
        // A SUBSCRIBE passes when any one of its topic filters matches. Topic filters are matched
        // as plain strings against the regexes, so MQTT wildcards get no special meaning.
        for (final Subscription subscription : subscribe.getSubscriptions()) {
            if (matchesTopicFilter(subscription.getTopicFilter())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesUnsubscribe(final UnsubscribePacket2 unsubscribe) {
        // Same any-match rule as SUBSCRIBE, applied to the unsubscribed topics.
        for (final String topic : unsubscribe.getTopics()) {
            if (matchesTopicFilter(topic)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesClientIdFilter(final String input) {
        return anyMatches(input, clientIdMatchers);
    }

    private boolean matchesTopicFilter(final String input) {
        return anyMatches(input, topicMatchers);
    }

    private boolean anyMatches(final String input, final Collection<Matcher> matchers) {
        for (final Matcher matcher : matchers) {
            // matches requires the whole input to fit the pattern, so a/.* accepts a/b but not
            // xa/b.
            if (matcher.reset(input).matches()) {
                return true;
            }
        }
        return false;
    }
}
