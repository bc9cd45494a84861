/*
 * Stand-in for the extension SDK type ModifiableConsumerOptions (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.consumer.options;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.concurrent.CompletableFuture;

/** Consumer options whose topic filters can change while the consumer is registered. */
public interface ModifiableConsumerOptions extends ConsumerOptions {

    @NotNull CompletableFuture<Void> addTopicFilter(@NotNull String topicFilter);

    @NotNull CompletableFuture<Void> removeTopicFilter(@NotNull String topicFilter);
}
