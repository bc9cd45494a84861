package protocol;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The MQTT protocol level a client connected with; its value is the protocol level byte of the
 * CONNECT packet and is what travels on the wire (queuecodec.ProtocolMessageSerializer).
 */
public enum Protocol {
    MQTTv3_1(3),
    MQTTv3_1_1(4),
    MQTTv5(5);

    private final int value;

    Protocol(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static @NotNull Protocol fromValue(final int value) {
        for (final Protocol protocol : values()) {
            if (protocol.value == value) {
                return protocol;
            }
        }
        throw new IllegalArgumentException("Unknown protocol level " + value);
    }
}
