/*
 * Stand-in for the extension SDK type MessageConsumerProvider (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/** Creates the consumer of an extension; may return null. */
public interface MessageConsumerProvider {

    @Nullable MessageConsumer get();
}
