package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * The events of one client that the owner of its bucket read from the persistence.
 */
public class ClientEventsGetResponse extends EventsResult {

    public ClientEventsGetResponse(final @NotNull List<? extends ClientEventBucket> events, final long nextCursor) {
        super(events, nextCursor);
    }

    /**
     * The serialized events of one time frame.
     */
    public static class ClientEventBucket {

        public final long timeFrame;
        public final byte @NotNull [] data;

        public ClientEventBucket(final long timeFrame, final byte @NotNull [] data) {
            this.timeFrame = timeFrame;
            this.data = data;
        }
    }

    /**
     * The events of the client in the time frame starting at {@code timeFrame}.
     */
    public static class ClientEvents extends ClientEventBucket {

        public ClientEvents(final long timeFrameStart, final byte @NotNull [] events) {
            super(timeFrameStart, events);
        }
    }
}
