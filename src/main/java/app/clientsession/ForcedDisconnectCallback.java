/*
 * Receives the session looked up on the responsible node during upsertSessionWithExpiry. It sends
 * the forced disconnect to the node the client is connected to. REST_API calls first pass
 * VersionCheckCallback, which requires that node to be 4.6.0 or later; other sources go straight
 * to doForceDisconnect. With no session, the result is false.
 */
package app.clientsession;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import disconnect.DisconnectReason;

import net.logstash.logback.argument.StructuredArguments;

import session.ClientSession;

/**
 * Callback for ClientSessionPersistence.upsertSessionWithExpiry.
 */
class ForcedDisconnectCallback implements FutureCallback<ClientSession>
{
    final ClientSessionPersistence outer;
    final SettableFuture<Boolean> future;
    final String clientId;
    final ClientSessionPersistence.DisconnectSource disconnectSource;
    final boolean forceDisconnect;
    final String sessionId;
    /**
     * The disconnect reason passed on to doForceDisconnect.
     */
    final DisconnectReason connectionInfo;
    final String notes;

    ForcedDisconnectCallback(final ClientSessionPersistence outer,
                             final SettableFuture<Boolean> future,
                             final String clientId,
                             final ClientSessionPersistence.DisconnectSource disconnectSource,
                             final boolean forceDisconnect,
                             final String sessionId,
                             final DisconnectReason connectionInfo,
                             final String notes)
    {
        this.outer = outer;
        this.future = future;
        this.clientId = clientId;
        this.disconnectSource = disconnectSource;
        this.forceDisconnect = forceDisconnect;
        this.sessionId = sessionId;
        this.connectionInfo = connectionInfo;
        this.notes = notes;
    }

    @Override
    public void onSuccess(@Nullable final ClientSession session)
    {
        // No session means the client has no node to disconnect from, so the call reports false.
        if (session == null) {
            this.future.set(false);
            ClientSessionPersistence.log.trace(
                    "Forced disconnect for client {} ignored, no connected node.",
                    StructuredArguments.value("clientId", this.clientId));
            return;
        }
        final String responsibleNode = session.getConnectedNode();
        // Only REST_API calls need the connected node to be 4.6.0 or later.
        if (disconnectSource == ClientSessionPersistence.DisconnectSource.REST_API) {
            final var version = outer.versionChecker.compareNodeVersion(responsibleNode, "4.6.0");
            Futures.addCallback(
                    version,
                    new VersionCheckCallback(this, session, responsibleNode),
                    MoreExecutors.directExecutor());
        }
        else {
            this.outer.doForceDisconnect(
                    session,
                    responsibleNode,
                    this.forceDisconnect,
                    this.clientId,
                    this.future,
                    this.disconnectSource,
                    this.sessionId,
                    this.connectionInfo,
                    this.notes);
        }
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable)
    {
        this.future.setException(throwable);
    }
}
