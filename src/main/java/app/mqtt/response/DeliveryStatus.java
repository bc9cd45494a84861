package app.mqtt.response;

/**
 * Outcome of a publish: delivered to subscribers, no subscriber matched, or failed.
 */
public enum DeliveryStatus {
    DELIVERED,
    NO_MATCHING_SUBSCRIBERS,
    FAILED
}
