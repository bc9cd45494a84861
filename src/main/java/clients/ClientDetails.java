package clients;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * What the client detail view and the REST API show of one client: its stored session (from the
 * node responsible for the client id) and its live connection (from the node it is connected to).
 */
public class ClientDetails {

    private @Nullable ConnectionResult session;
    private @Nullable ClientDetailResult connection;

    public ClientDetails() {
    }

    public ClientDetails(final @Nullable ConnectionResult session, final @Nullable ClientDetailResult connection) {
        this.session = session;
        this.connection = connection;
    }

    /** Sets the stored session. */
    public void setConnection(final @Nullable ConnectionResult session) {
        this.session = session;
    }

    /** The stored session. */
    public @Nullable ConnectionResult getConnectionResult() {
        return session;
    }

    public @Nullable ConnectionResult getSessionDetails() {
        return session;
    }

    public @Nullable ConnectionResult getSessionInfo() {
        return session;
    }

    public @Nullable ConnectionResult getSessionResult() {
        return session;
    }

    /** The live connection. */
    public @Nullable ClientDetailResult getDetailResult() {
        return connection;
    }

    public @Nullable ClientDetailResult getConnectionDetails() {
        return connection;
    }

    public @Nullable ClientDetailResult getConnectionState() {
        return connection;
    }
}
