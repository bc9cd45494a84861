package app.clientevents;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * One page of a client's events: the serialized events of each time frame, and the time to ask
 * from for the next page ({@link Long#MAX_VALUE} when there is none).
 */
public class EventsResult {

    private static final @NotNull EventsResult EMPTY = new EventsResult(ImmutableList.of(), Long.MAX_VALUE);

    public final @NotNull List<ClientEventsGetResponse.ClientEventBucket> buckets;
    public final long nextTimestamp;

    public EventsResult(final @NotNull List<? extends ClientEventsGetResponse.ClientEventBucket> buckets, final long nextTimestamp) {
        this.buckets = ImmutableList.copyOf(buckets);
        this.nextTimestamp = nextTimestamp;
    }

    public static @NotNull EventsResult empty() {
        return EMPTY;
    }
}
