package cluster.sharedsubscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import qos.Qos;

import java.util.Objects;

/**
 * One client of a shared subscription group: its client id, the QoS of its subscription and
 * whether it is connected (so that it takes messages of the group). Ordered by client id.
 */
public class SharedSubscriber implements Comparable<SharedSubscriber> {

    private final @NotNull String clientId;
    private final @NotNull Qos type;
    private final boolean shared;

    public SharedSubscriber(final @NotNull String clientId, final @NotNull Qos type, final boolean shared) {
        this.clientId = clientId;
        this.type = type;
        this.shared = shared;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull Qos getType() {
        return type;
    }

    /**
     * @return whether the client is connected and takes messages of the group.
     */
    public boolean isShared() {
        return shared;
    }

    @Override
    public int compareTo(final @NotNull SharedSubscriber other) {
        return clientId.compareTo(other.clientId);
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SharedSubscriber)) {
            return false;
        }
        final SharedSubscriber that = (SharedSubscriber) o;
        return shared == that.shared && clientId.equals(that.clientId) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, type, shared);
    }
}
