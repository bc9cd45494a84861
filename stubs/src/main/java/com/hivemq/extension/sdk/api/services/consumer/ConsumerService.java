/*
 * Stand-in for the extension SDK type ConsumerService (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Lets extensions register message consumers. */
public interface ConsumerService {

    @NotNull CompletableFuture<Void> registerConsumer(
            @NotNull String consumerId,
            @NotNull ConsumerOptions options,
            @NotNull MessageConsumerProvider provider);

    @NotNull CompletableFuture<Void> removeConsumer(@NotNull String consumerId);

    @NotNull Map<String, ModifiableConsumerOptions> getConsumers();

    @NotNull Optional<ModifiableConsumerOptions> getConsumerOptions(@NotNull String consumerId);
}
