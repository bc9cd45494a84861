package app.clientsession;

import client.ClientRef;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import session.ClientSession;

/**
 * What a keyed session write found before it stored the new session: the clock it bumped, and the
 * stored session with its timestamp (both null when there was none).
 */
public class SessionRecordHolder {

    private final @NotNull ClientRef vectorClock;
    private final @Nullable Long timestamp;
    private final @Nullable ClientSession session;

    public SessionRecordHolder(final @NotNull ClientRef vectorClock,
                               final @Nullable Long timestamp,
                               final @Nullable ClientSession session) {
        this.vectorClock = vectorClock;
        this.timestamp = timestamp;
        this.session = session;
    }

    public @NotNull ClientRef getVectorClock() {
        return vectorClock;
    }

    public @Nullable Long getTimestamp() {
        return timestamp;
    }

    public @Nullable ClientSession getSession() {
        return session;
    }
}
