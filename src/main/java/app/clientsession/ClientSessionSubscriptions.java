package app.clientsession;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * What a client's session tells about its subscriptions.
 */
public final class ClientSessionSubscriptions {

    private ClientSessionSubscriptions() {
    }

    /**
     * Where the client's subscriptions are served (the node it is connected to) and how long they
     * outlive its connection (the session expiry, seconds); a clean start drops them at connect.
     */
    public static class SubscriptionInfo {

        private final @NotNull String connectedNode;
        private final long sessionExpiryInterval;
        private final boolean cleanStart;

        public SubscriptionInfo(final @NotNull String connectedNode, final long sessionExpiryInterval, final boolean cleanStart) {
            this.connectedNode = connectedNode;
            this.sessionExpiryInterval = sessionExpiryInterval;
            this.cleanStart = cleanStart;
        }

        public @NotNull String getConnectedNode() {
            return connectedNode;
        }

        public long getSessionExpiryInterval() {
            return sessionExpiryInterval;
        }

        public boolean isCleanStart() {
            return cleanStart;
        }
    }
}
