package com.hivemq.backup.imports.entity;

import config2.ConfigContext;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a retained message read from a backup file before it is imported.
 */
public final class RetainedMessageValidator {

    private static final Logger log = LoggerFactory.getLogger(RetainedMessageValidator.class);

    private RetainedMessageValidator() {
    }

    /**
     * A retained message needs a topic without wildcards, a QoS from 0 to 2, a timestamp, a
     * message expiry and a payload. An invalid message is logged and not imported.
     *
     * @return true when the message can be imported
     */
    public static boolean validateTelmeLin(
            final @NotNull RetainedMessageFromXML message,
            final @NotNull ConfigContext context,
            final @NotNull String fileName) {
        final String topic = message.getTopic();
        final String reason;
        if (topic == null || topic.isEmpty()) {
            reason = "it has no topic";
        } else if (topic.contains("#") || topic.contains("+")) {
            reason = "its topic contains a wildcard";
        } else if (message.getQosOrNull() == null || message.getQos() < 0 || message.getQos() > 2) {
            reason = "it has no valid qos";
        } else if (message.getTimestamp() <= 0) {
            reason = "it has no timestamp";
        } else if (message.getMessageExpiry() == null) {
            reason = "it has no message expiry interval";
        } else if (!message.hasMessage()) {
            reason = "it has no message";
        } else {
            return true;
        }
        log.debug("Retained message for topic '{}' from file '{}' will not be imported because {}.", topic, fileName, reason);
        return false;
    }
}
