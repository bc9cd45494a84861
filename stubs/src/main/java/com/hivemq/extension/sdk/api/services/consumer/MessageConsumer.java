/*
 * Stand-in for the extension SDK type MessageConsumer (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

/** An extension's consumer of messages. */
public interface MessageConsumer {

    void init(@NotNull ModifiableConsumerOptions options);

    void consume(@NotNull ConsumerInput input, @NotNull ConsumerOutput output);

    void destroy(@NotNull ModifiableConsumerOptions options);
}
