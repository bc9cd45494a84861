/*
 * Subclass of ClientSession that adds no state of its own. Its static wrap and unwrap methods
 * convert between the two types by building new objects from the same five values.
 */
package session2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import session.ClientInfo;
import session.ClientSession;

public class ExtendedSessionState extends ClientSession {

    public ExtendedSessionState(boolean cleanStart, @NotNull String connectedNode, long sessionExpiryInterval) {
        super(cleanStart, connectedNode, sessionExpiryInterval);
    }

    public ExtendedSessionState(boolean cleanStart, @NotNull String connectedNode, long sessionExpiryInterval, @Nullable ClientInfo clientData, @Nullable Long expiryOverride) {
        super(cleanStart, connectedNode, sessionExpiryInterval, clientData, expiryOverride);
    }

    /**
     * Copies clean start, connected node, expiry interval, client data and expiry override into a
     * new instance and leaves the argument as is.
     */
    public static ExtendedSessionState wrap(@NotNull ClientSession clientSession) {
        return new ExtendedSessionState(clientSession.isCleanStart(), clientSession.getConnectedNode(), clientSession.getSessionExpiryInterval(), clientSession.getClientData(), clientSession.getExpiryOverride());
    }

    public static @Nullable ClientSession unwrap(@Nullable ExtendedSessionState extendedState) {
        // Null in gives null out. Otherwise the result is a plain ClientSession, not this
        // subclass.
        if (extendedState == null) {
            return null;
        }
        return new ClientSession(extendedState.isCleanStart(), extendedState.getConnectedNode(), extendedState.getSessionExpiryInterval(), extendedState.getClientData(), extendedState.getExpiryOverride());
    }
}
