package app.mqtt;

import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The MQTT PINGRESP packet. It has no variable header and no payload.
 */
public class PingRespMessage implements MqttPacket {

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.PINGRESP;
    }
}
