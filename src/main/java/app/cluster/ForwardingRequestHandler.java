/*
 * Replicates client session state as one of a set of indexed CountdownCallback instances;
 * withIndex and createCallback make copies that share the ClientSessionPersistence. Each route
 * ends in storeMessage with this handler as callback, unless the session is clean-start and
 * connected to the execution's labelled node, in which case the future completes with null.
 * onDispatch handles the generic replication request. The four forward methods handle the V43 and
 * 44 types, each gated by tryMarkComplete, and two of them are deferred through
 * scheduleRetryAfter.
 */
package app.cluster;

import app.clientsession.ClientSessionPersistence;

import client.ClientRef;

import callback.CountdownCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import replication.clientsession.ClientSessionReplicationRequestV43;

import request.RequestExecution;

import session.ClientSession;

import session.request.ClientSessionReplicationRequest;

import session.request.ClientSessionReplicationRequest44;

import session2.ExtendedSessionState;

import session2.SessionInfo;

/**
 * Forwards replication requests to the designated target node
 */
public class ForwardingRequestHandler extends CountdownCallback<ClientSessionReplicationRequest, ForwardingRequestHandler> {

    /**
     * Shared by every copy; the private copy constructor takes it from the source handler.
     */
    private final @NotNull ClientSessionPersistence forwarder;

    public ForwardingRequestHandler(int index, @NotNull ClientSessionPersistence forwarder) {
        super(index);
        this.forwarder = forwarder;
    }

    private ForwardingRequestHandler(@NotNull ForwardingRequestHandler other, int index) {
        super(other, index);
        forwarder = other.forwarder;
    }

    /**
     * Common end point of the four forward methods. Target is the request's client id, and
     * storeMessage receives it with the session, timestamp, client reference and this handler.
     */
    protected void forwardRequest(final @NotNull ClientSession session, final @NotNull String nodeId,
                                  final @NotNull String target, final @NotNull ClientRef clientRef,
                                  final long timeStamp) {
        if (isSuspected(session, nodeId)) {
            future.set(null);
        } else {
            forwarder.storeMessage(target, session, timeStamp, clientRef, this);
        }
    }

    @Override
    protected void onDispatch(@NotNull RequestExecution execution) {
        // The cast requires every execution reaching here to carry a
        // ClientSessionReplicationRequest; any other request type throws ClassCastException.
        if (isSuspected(((ClientSessionReplicationRequest) execution.getRequest()).getSession(), execution.getLabel())) {
            future.set(null);
        } else {
            dispatch(execution);
        }
    }

    private boolean isSuspected(@NotNull ClientSession session, @NotNull String nodeId) {
        // A clean-start session already connected to the given node is not forwarded.
        return session.isCleanStart() && session.getConnectedNode().equals(nodeId);
    }

    /**
     * When tryMarkComplete returns false the call does nothing. Otherwise the V43 session is
     * converted with SessionInfo.toSessionState before forwarding.
     */
    public final void forwardWithAck(@NotNull RequestExecution<Void, ClientSessionReplicationRequestV43> execution) {
        if (tryMarkComplete()) {
            ClientSessionReplicationRequestV43 request = execution.getRequest();
            forwardRequest(SessionInfo.toSessionState(request.getSession()), execution.getLabel(),
                    request.getClientId(), request.getClientRef(), request.getTimestamp());
        }
    }

    public final void forwardWithAckAsync(@NotNull RequestExecution<Void, ClientSessionReplicationRequestV43> execution) {
        if (tryMarkComplete()) {
            // The async variant defers the same forwarding through scheduleRetryAfter, keyed on the
            // messenger's current view id and run on the execution's scheduler. The request is
            // read inside the lambda.
            scheduleRetryAfter(execution.getCallbackTarget().getViewId(), () -> {
                        ClientSessionReplicationRequestV43 request = execution.getRequest();
                        forwardRequest(SessionInfo.toSessionState(request.getSession()), execution.getLabel(),
                                request.getClientId(), request.getClientRef(), request.getTimestamp());
                    }, execution.getScheduler());
        }
    }

    /**
     * Same as forwardWithAck for the 44 request type, whose replication session is unwrapped
     * through ExtendedSessionState.unwrap.
     */
    public final void forwardTypedRequest(@NotNull RequestExecution<Void, ClientSessionReplicationRequest44> execution) {
        if (tryMarkComplete()) {
            ClientSessionReplicationRequest44 request = execution.getRequest();
            forwardRequest(ExtendedSessionState.unwrap(request.getReplicationSession()), execution.getLabel(),
                    request.getClientId(), request.getClientRef(), request.getTimestamp());
        }
    }

    /**
     * Deferred counterpart of forwardTypedRequest, scheduled the same way as forwardWithAckAsync.
     */
    public final void forwardTypedRequestAsync(@NotNull RequestExecution<Void, ClientSessionReplicationRequest44> execution) {
        if (tryMarkComplete()) {
            scheduleRetryAfter(execution.getCallbackTarget().getViewId(), () -> {
                ClientSessionReplicationRequest44 request = execution.getRequest();
                forwardRequest(ExtendedSessionState.unwrap(request.getReplicationSession()), execution.getLabel(),
                        request.getClientId(), request.getClientRef(), request.getTimestamp());
            }, execution.getScheduler());
        }
    }

    @Override
    protected void dispatch(@NotNull RequestExecution execution) {
        // This path stores without the clean-start check; onDispatch performs it before calling
        // here.
        ClientSessionReplicationRequest request = (ClientSessionReplicationRequest) execution.getRequest();
        forwarder.storeMessage(request.getClientId(), request.getSession(), request.getTimestamp(),
                request.getClientRef(), this);
    }

    /**
     * Returns a new handler with the given index that shares this persistence; createCallback
     * returns the same.
     */
    public @NotNull ForwardingRequestHandler withIndex(int index) {
        return new ForwardingRequestHandler(this, index);
    }

    @Override
    public @NotNull ForwardingRequestHandler createCallback(int index) {
        return withIndex(index);
    }
}
