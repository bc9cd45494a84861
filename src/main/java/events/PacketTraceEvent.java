/*
 * Immutable event carrying one MQTT packet, the client connection it belongs to and its direction,
 * queued for TraceEventLoop to hand to every active recording.
 */
package events;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientConnection2;
import app.mqtt.MqttPacket;
import app.tracing.TraceRecorder;

public class PacketTraceEvent implements TraceEvent {

    private final ClientConnection2 client;

    private final MqttPacket packet;

    private final TraceRecorder.Direction config;

    /**
     * Null arguments fail here with NullPointerException, so the event loop never receives a
     * half-filled event.
     */
    public PacketTraceEvent(@NotNull final ClientConnection2 client, @NotNull final MqttPacket packet, @NotNull final TraceRecorder.Direction config) {
        Preconditions.checkNotNull(client);
        Preconditions.checkNotNull(packet);
        Preconditions.checkNotNull(config);
        this.client = client;
        this.packet = packet;
        this.config = config;
    }

    public ClientConnection2 getClient() {
        return client;
    }

    public MqttPacket getPacket() {
        return packet;
    }

    public TraceRecorder.Direction getConfig() {
        return config;
    }
}
