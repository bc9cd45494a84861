package app.mqtt;

import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The MQTT PINGREQ packet. It has no variable header and no payload.
 */
public class PingReqMessage implements MqttPacket {

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.PINGREQ;
    }
}
