package app.mqtt.response;

/**
 * Answer of a node to a forwarded publish.
 */
public enum PublishAck {
    DELIVERED,
    IN_PROGRESS,
    NOT_CONNECTED,
    FAILED
}
