/*
 * Stand-in for the extension SDK type ConsumerOptionsBuilder (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.builders;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

/** Builds the options of an extension message consumer. */
public interface ConsumerOptionsBuilder {

    @NotNull ConsumerOptionsBuilder fromConsumerOptions(@NotNull ConsumerOptions options);

    @NotNull ConsumerOptionsBuilder topicFilters(@NotNull String... topicFilters);

    @NotNull ConsumerOptionsBuilder queueLimit(int queueLimit);

    @NotNull ConsumerOptions build();
}
