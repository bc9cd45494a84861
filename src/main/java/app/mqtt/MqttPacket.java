package app.mqtt;

import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * An MQTT control packet as it passes through the channel pipeline.
 */
public interface MqttPacket {

    @NotNull PacketType getPacketType();
}
