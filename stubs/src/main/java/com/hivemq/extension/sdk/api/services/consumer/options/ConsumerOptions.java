/*
 * Stand-in for the extension SDK type ConsumerOptions (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.consumer.options;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.Set;

/** Options of an extension message consumer. */
public interface ConsumerOptions {

    @NotNull Set<String> getTopicFilters();

    int getQueueLimit();
}
