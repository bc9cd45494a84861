/*
 * Maps each packet kind to a message class and an integer code, and looks constants up by either.
 * Codes run from 0 to 14 in declaration order, so each code equals the constant's ordinal.
 */
package app.widget;

import auth.AuthMessage;
import app.mqtt.UnsubackPacket2;
import connack.ConnAckMessage;
import app.connect.message.ConnectMessage;
import app.mqtt.MqttPacket;
import app.mqtt.PingReqMessage;
import app.mqtt.PingRespMessage;
import disconnect.DisconnectMessage;
import pubcomp.PubCompMessage;
import item.Item;
import pubrel.MessageWrapper;
import publish.PublishMessage;
import puback.PubAckMessage;
import subscribe.SubscribePacket;
import suback.SubAckMessage;
import app.mqtt2.UnsubscribePacket2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public enum PacketType {

    CONNECT(ConnectMessage.class, 0),
    CONNACK(ConnAckMessage.class, 1),
    SUBSCRIBE(SubscribePacket.class, 2),
    SUBACK(SubAckMessage.class, 3),
    PUBLISH(PublishMessage.class, 4),
    PUBACK(PubAckMessage.class, 5),
    PUBREC(Item.class, 6),
    PUBREL(MessageWrapper.class, 7),
    PUBCOMP(PubCompMessage.class, 8),
    UNSUBSCRIBE(UnsubscribePacket2.class, 9),
    UNSUBACK(UnsubackPacket2.class, 10),
    PINGREQ(PingReqMessage.class, 11),
    PINGRESP(PingRespMessage.class, 12),
    DISCONNECT(DisconnectMessage.class, 13),
    AUTH(AuthMessage.class, 14);

    /**
     * The fifteen classes are distinct, so a class maps to at most one constant.
     */
    @NotNull private final Class<? extends MqttPacket> type;
    private final int code;

    PacketType(final @NotNull Class<? extends MqttPacket> type, final int code) {
        this.type = type;
        this.code = code;
    }

    /**
     * Linear scan over all constants that returns null for an unknown code. For example,
     * fromCode(4) gives PUBLISH and fromCode(15) gives null.
     */
    public static PacketType fromCode(final int code) {
        for (final PacketType value : PacketType.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    @NotNull
    public Class<? extends MqttPacket> getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    /**
     * Matching uses equals on the class, so a subclass of a listed class is not found and yields
     * null.
     */
    public static PacketType fromType(final @NotNull Class<? extends MqttPacket> type) {
        for (final PacketType value : PacketType.values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

}
