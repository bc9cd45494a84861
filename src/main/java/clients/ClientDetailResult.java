package clients;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The answer of the node a client is connected to: whether the client is connected there and, if
 * so, the details of its connection.
 */
public class ClientDetailResult {

    private @Nullable Config config;
    private boolean accepted;

    public ClientDetailResult() {
    }

    public ClientDetailResult(final @Nullable Config config, final boolean accepted) {
        this.config = config;
        this.accepted = accepted;
    }

    public @Nullable Config getConfig() {
        return config;
    }

    public void setConfig(final @Nullable Config config) {
        this.config = config;
    }

    /** Whether the client is connected to the answering node. */
    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(final boolean accepted) {
        this.accepted = accepted;
    }

    public void setConnected(final boolean connected) {
        this.accepted = connected;
    }

    public boolean getCleanStart() {
        return accepted;
    }

    public boolean isSuccessful() {
        return accepted;
    }

    public boolean isAvailable() {
        return accepted;
    }

    public @Nullable Config getDetails() {
        return config;
    }

    public @Nullable Config getValue() {
        return config;
    }
}
