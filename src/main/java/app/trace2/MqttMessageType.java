/*
 * Lists the MQTT packet types that can be traced and ties each one to a single packet class. The
 * mapping works both ways: getMessageClass gives a constant's class, and fromMessageClass finds
 * the constant for a class. The constants are read from and written to JSON through the EventJson
 * serializer pair.
 */
package app.trace2;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.serializer.EventJson;
import app.mqtt.MqttPacket;
import app.connect.message.ConnectMessage;
import connack.ConnAckMessage;
import subscribe.SubscribePacket;
import suback.SubAckMessage;
import publish.PublishMessage;
import puback.PubAckMessage;
import item.Item;
import pubrel.MessageWrapper;
import pubcomp.PubCompMessage;
import app.mqtt2.UnsubscribePacket2;
import app.mqtt.UnsubackPacket2;
import app.mqtt.PingReqMessage;
import app.mqtt.PingRespMessage;
import disconnect.DisconnectMessage;
import auth.AuthMessage;

/**
 * Supported MQTT messages types
 */
@JsonSerialize(using = EventJson.EventSerializer.class)
@JsonDeserialize(using = EventJson.EventDeserializer.class)
public enum MqttMessageType {
    MQTT_MESSAGE_CONNECT(ConnectMessage.class),
    MQTT_MESSAGE_CONNACK(ConnAckMessage.class),
    MQTT_MESSAGE_SUBSCRIBE(SubscribePacket.class),
    MQTT_MESSAGE_SUBACK(SubAckMessage.class),
    MQTT_MESSAGE_PUBLISH(PublishMessage.class),
    MQTT_MESSAGE_PUBACK(PubAckMessage.class),
    MQTT_MESSAGE_PUBREC(Item.class),
    MQTT_MESSAGE_PUBREL(MessageWrapper.class),
    MQTT_MESSAGE_PUBCOMP(PubCompMessage.class),
    MQTT_MESSAGE_UNSUBSCRIBE(UnsubscribePacket2.class),
    MQTT_MESSAGE_UNSUBACK(UnsubackPacket2.class),
    MQTT_MESSAGE_PINGREQ(PingReqMessage.class),
    MQTT_MESSAGE_PINGRESP(PingRespMessage.class),
    MQTT_MESSAGE_DISCONNECT(DisconnectMessage.class),
    MQTT_MESSAGE_AUTH(AuthMessage.class);

    /**
     * Set once per constant in its constructor and never changed after that.
     */
    private final @NotNull Class<? extends MqttPacket> messageClass;

    MqttMessageType(@NotNull Class<? extends MqttPacket> messageClass) {
        this.messageClass = messageClass;
    }

    public @NotNull Class<? extends MqttPacket> getMessageClass() {
        return messageClass;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose class equals the
     * argument. The match uses exact Class equality, so a subclass of a listed packet class
     * returns null, as does any class not in the list. A null argument also returns null, because
     * equals(null) is false.
     */
    public static @Nullable MqttMessageType fromMessageClass(@NotNull Class<? extends MqttPacket> messageClass) {
        for (MqttMessageType type : MqttMessageType.values()) {
            if (type.messageClass.equals(messageClass)) {
                return type;
            }
        }
        return null;
    }
}
