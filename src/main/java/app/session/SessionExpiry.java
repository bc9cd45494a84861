package app.session;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import session.ClientSession;

/**
 * The flags a subscription is stored in the topic tree with (shared, retain as published, no
 * local), and the expiry check of a session.
 */
public final class SessionExpiry {

    private static final int SHARED = 1;
    private static final int RETAIN_AS_PUBLISHED = 2;
    private static final int NO_LOCAL = 4;

    private final byte flags;

    private SessionExpiry(final byte flags) {
        this.flags = flags;
    }

    public static @NotNull SessionExpiry of(final boolean shared, final boolean retainAsPublished, final boolean noLocal) {
        return new SessionExpiry(createFlags(shared, retainAsPublished, noLocal));
    }

    /** The flags as one byte: bit 0 shared, bit 1 retain as published, bit 2 no local. */
    public static byte createFlags(final boolean shared, final boolean retainAsPublished, final boolean noLocal) {
        return (byte) ((shared ? SHARED : 0) | (retainAsPublished ? RETAIN_AS_PUBLISHED : 0) | (noLocal ? NO_LOCAL : 0));
    }

    /**
     * Whether a session that has been disconnected for the given time (ms) has expired; a session
     * that never expires does not.
     */
    public static boolean isExpired(final @NotNull ClientSession session, final long disconnectedMillis) {
        if (session.isNeverExpiring()) {
            return false;
        }
        return disconnectedMillis >= session.getSessionExpiryInterval() * 1000L;
    }

    public byte getFlags() {
        return flags;
    }

    public boolean isShared() {
        return (flags & SHARED) != 0;
    }

    public boolean isRetainAsPublished() {
        return (flags & RETAIN_AS_PUBLISHED) != 0;
    }

    public boolean isNoLocal() {
        return (flags & NO_LOCAL) != 0;
    }
}
