/*
 * Stand-in for the extension SDK type ConsumerOutput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;

/** Output of one {@code MessageConsumer.consume} call. */
public interface ConsumerOutput {

    @NotNull Async<ConsumerOutput> async();

    void cancelConsumption();
}
