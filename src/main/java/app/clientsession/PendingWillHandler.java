package app.clientsession;

import com.google.inject.ImplementedBy;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import session.ClientSession;

import java.util.Map;

/**
 * The will messages of disconnected clients that wait for their will delay: a will is sent when
 * the client's session ends or its delay passes, and cancelled when the client connects again.
 */
@ImplementedBy(PendingWillHandlerImpl.class)
public interface PendingWillHandler {

    /** The client disconnected: its will is sent after the will delay (or when the session ends). */
    void sendWill(@NotNull String clientId, @NotNull ClientSession session);

    /** The client connected again (or its session was removed): its waiting will is dropped. */
    void cancelWill(@NotNull String clientId);

    /** The wills waiting for their delay, by client id. */
    @NotNull Map<String, PendingWill> getPendingWills();

    /** A will waiting to be sent: for which client and at what time (ms). */
    class PendingWill {

        private final @NotNull String clientId;
        private final long sendAt;

        public PendingWill(final @NotNull String clientId, final long sendAt) {
            this.clientId = clientId;
            this.sendAt = sendAt;
        }

        public @NotNull String getClientId() {
            return clientId;
        }

        public long getSendAt() {
            return sendAt;
        }
    }
}
