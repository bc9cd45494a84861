/*
 * Holds a fixed description of which MQTT packets to select: sets of topics, client ids and packet
 * classes, plus a start time, an expiry time and an identifier. Instances are created only through
 * the nested Builder, which collects set members in Guava set builders and supplies defaults for
 * the id and the time window. The getters return the stored immutable sets directly. A second
 * group of getters returns the same values under other names.
 */
package app.filter;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.mqtt.MqttPacket;

import responses.AppTimeZone;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.UUID;

public class PacketFilter {

    private final String id;
    private final ImmutableSet<String> topics;
    private final ImmutableSet<String> clientIds;
    private final ImmutableSet<Class<? extends MqttPacket>> packetTypes;
    private final LocalDateTime startTime;
    private final LocalDateTime expiryTime;

    /**
     * Private so that every instance comes from Builder.build(), which passes in sets that are
     * already immutable.
     */
    private PacketFilter(
            @NotNull final String id,
            @NotNull final ImmutableSet<String> topics,
            @NotNull final ImmutableSet<String> clientIds,
            @NotNull final ImmutableSet<Class<? extends MqttPacket>> packetTypes,
            @NotNull final LocalDateTime startTime,
            @NotNull final LocalDateTime expiryTime) {

        this.id = id;
        this.topics = topics;
        this.clientIds = clientIds;
        this.packetTypes = packetTypes;
        this.startTime = startTime;
        this.expiryTime = expiryTime;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull ImmutableSet<String> getTopics() {
        return topics;
    }

    public @NotNull ImmutableSet<String> getClientIds() {
        return clientIds;
    }

    public @NotNull ImmutableSet<Class<? extends MqttPacket>> getPacketTypes() {
        return packetTypes;
    }

    public @NotNull LocalDateTime getStartTime() {
        return startTime;
    }

    public @NotNull LocalDateTime getExpiryTime() {
        return expiryTime;
    }

    /**
     * Mutable, chainable collector for a PacketFilter; every setter and adder returns this so
     * calls can be chained, and build() may be called again because each call creates new
     * immutable sets from what has been collected so far.
     */
    public static class Builder {
        private String id;
        private LocalDateTime startTime;
        private LocalDateTime expiryTime;

        /**
         * Guava set builders drop repeated elements, keep first-insertion order and reject null
         * elements with a NullPointerException, so adding the same topic twice leaves one entry.
         */
        private final ImmutableSet.Builder<String> topicsBuilder;
        private final ImmutableSet.Builder<String> clientIdsBuilder;
        private final ImmutableSet.Builder<Class<? extends MqttPacket>> packetTypesBuilder;


        public Builder () {
            // Defaults are a random UUID string as id and a window from now until ten minutes
            // later, in the zone held by AppTimeZone.zone; the two times come from separate clock
            // reads, so the gap can exceed ten minutes by the time between them.
            this.id = UUID.randomUUID().toString();
            this.startTime = LocalDateTime.now(AppTimeZone.zone);
            this.expiryTime = LocalDateTime.now(AppTimeZone.zone).plusMinutes(10);

            this.topicsBuilder = ImmutableSet.builder();
            this.clientIdsBuilder = ImmutableSet.builder();
            this.packetTypesBuilder = ImmutableSet.builder();

        }

        public @NotNull Builder setId(@NotNull final String id) {
            this.id = id;
            return this;
        }

        public @NotNull Builder addTopic(@NotNull final String topic) {
            this.topicsBuilder.add(topic);
            return this;
        }

        /**
         * Adds each element of the varargs array, and a call with no arguments adds nothing;
         * addClientIds and addPacketTypes behave the same way.
         */
        public @NotNull Builder addTopics(@NotNull final String ...topic) {
            this.topicsBuilder.add(topic);
            return this;
        }

        /**
         * addAll copies the collection's current elements, so later changes to the passed
         * collection do not reach the builder.
         */
        public @NotNull Builder addAllTopics(@NotNull final Collection<String> topics) {
            this.topicsBuilder.addAll(topics);
            return this;
        }

        public @NotNull Builder addClientId(@NotNull final String clientId) {
            this.clientIdsBuilder.add(clientId);
            return this;
        }

        public @NotNull Builder addClientIds(@NotNull final String... clientId) {
            this.clientIdsBuilder.add(clientId);
            return this;
        }

        public @NotNull Builder addAllClientIds(@NotNull final Collection<String> clientIds) {
            this.clientIdsBuilder.addAll(clientIds);
            return this;
        }

        public @NotNull Builder addPacketType(@NotNull final Class<? extends MqttPacket> packetType) {
            this.packetTypesBuilder.add(packetType);
            return this;
        }

        public @NotNull Builder addPacketTypes(@NotNull final Class<? extends MqttPacket>... packetType) {
            this.packetTypesBuilder.add(packetType);
            return this;
        }

        public @NotNull Builder addAllPacketTypes(@NotNull final Collection<Class<? extends MqttPacket>> packetType) {
            this.packetTypesBuilder.addAll(packetType);
            return this;
        }

        public @NotNull Builder setStartTime(@NotNull final LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public @NotNull Builder setExpiryTime(@NotNull final LocalDateTime expiryTime) {
            this.expiryTime = expiryTime;
            return this;
        }

        /**
         * The sets built here are snapshots, so later adds on this builder leave an already built
         * filter unchanged; id and times are passed as currently held, and the constructor
         * defaults apply if they were never set.
         */
        public @NotNull PacketFilter build() {
            return new PacketFilter(
                    id,
                    this.topicsBuilder.build(),
                    this.clientIdsBuilder.build(),
                    this.packetTypesBuilder.build(),
                    this.startTime,
                    this.expiryTime
            );
        }
    }

    /**
     * The getters from here on return the same values as getId, getExpiryTime, getClientIds,
     * getTopics and getPacketTypes under different names, so both namings read the same state.
     */
    public @NotNull String getName() {
        return getId();
    }

    public @NotNull LocalDateTime getEndTime() {
        return getExpiryTime();
    }

    public @NotNull ImmutableSet<String> getClientIdFilters() {
        return getClientIds();
    }

    public @NotNull ImmutableSet<String> getTopicFilters() {
        return getTopics();
    }

    public @NotNull ImmutableSet<Class<? extends MqttPacket>> getContentTypes() {
        return getPacketTypes();
    }
}
