/*
 * Immutable pair of an expiry interval and a ConnectionRegistry.ConnectionEntry, set once in the
 * constructor and read back unchanged.
 */
package session;

import config2.ConnectionRegistry;

public class SessionRef {
    /**
     * Stored as given, with no range check.
     */
    private final long expiryInterval;
    private final ConnectionRegistry.ConnectionEntry connection;

    public SessionRef(final long expiryInterval, final ConnectionRegistry.ConnectionEntry connection) {
        this.expiryInterval = expiryInterval;
        this.connection = connection;
    }

    public long getExpiryInterval() {
        return expiryInterval;
    }

    public ConnectionRegistry.ConnectionEntry getConnection() {
        return connection;
    }
}
