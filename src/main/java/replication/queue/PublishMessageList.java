/*
 * Holds a Guava ImmutableList of publishes in a public final field. The field may be null as well
 * as empty, so readers must handle both cases.
 */
package replication.queue;

import publish.PublishMessage;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class PublishMessageList {

    @Nullable
    public final ImmutableList<PublishMessage> publishes;

    public PublishMessageList(@Nullable final ImmutableList<PublishMessage> publishes) {
        this.publishes = publishes;
    }
}
