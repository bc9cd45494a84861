/*
 * Checks the connected node's version for a REST_API forced disconnect. A null result, or a node
 * older than 4.6.0, fails the call; otherwise doForceDisconnect proceeds with the arguments
 * ForcedDisconnectCallback kept.
 */
package app.clientsession;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.exception.IncompatibleHiveMQVersionException;

import session.ClientSession;

class VersionCheckCallback implements FutureCallback<Integer>
{
    final ForcedDisconnectCallback parent;
    final ClientSession session;
    final String nodeId;

    VersionCheckCallback(final ForcedDisconnectCallback parent, final ClientSession session, final String nodeId)
    {
        this.parent = parent;
        this.session = session;
        this.nodeId = nodeId;
    }

    @Override
    public void onSuccess(@Nullable final Integer version)
    {
        // A missing comparison result fails the call instead of being read as compatible.
        if (version == null) {
            parent.future.setException(new NullPointerException("Version check result was null."));
            return;
        }
        // A negative comparison means the node is older than 4.6.0 and cannot take the request.
        if (version < 0) {
            parent.future.setException(IncompatibleHiveMQVersionException.INSTANCE);
            return;
        }
        parent.outer.doForceDisconnect(
                session,
                nodeId,
                parent.forceDisconnect,
                parent.clientId,
                parent.future,
                parent.disconnectSource,
                parent.sessionId,
                parent.connectionInfo,
                parent.notes);
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable)
    {
        parent.future.setException(throwable);
    }
}
