package app.tracing;

import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import app.mqtt.MqttPacket;

import client.ClientConnection2;

/**
 * An object that is capable of recording client activity.
 */
@ThreadSafe
public interface TraceRecorder {

    /**
     * Records the provided packet on the given connection.
     *
     * @param connection the {@link ClientConnection2}
     * @param packet     the {@link MqttPacket}
     * @param direction  the {@link Direction} of the packet
     */
    @ThreadSafe
    void record(final ClientConnection2 connection, final MqttPacket packet, final Direction direction);

    /**
     * A possible direction of the record packet.
     */
    enum Direction {

        /**
         * Indicates that the packet is inbound to the broker.
         */
        INCOMING,

        /**
         * Indicates that the packet is outbound from the broker.
         */
        OUTGOING
    }

}
