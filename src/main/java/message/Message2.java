package message;

/**
 * A message that waits in a client's or a shared subscription's queue: a PUBLISH or a PUBREL.
 */
public interface Message2 {

    /**
     * @return the MQTT packet identifier of the message; 0 for a message that has none (QoS 0, or
     * not sent yet)
     */
    default int getPacketIdentifier() {
        return 0;
    }
}
