/*
 * Fails a ClientIdSet future for a CheckConnectedClientsAtNodeRequest with a SuspectedException on
 * the suspected outcome; other outcomes go to the base class.
 */
package app.cluster;

import session.request.CheckConnectedClientsAtNodeRequest;

import callback.FutureResponseCallback;

import session.request.ClientIdSet;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.jgroups.SuspectedException;

import request.RequestExecution;

public class SuspectedExceptionCallback 
        extends FutureResponseCallback<ClientIdSet, CheckConnectedClientsAtNodeRequest> {

    /**
     * A single static instance is reused, so every future failed here holds the same exception
     * object.
     */
    private static final SuspectedException suspectedException = new SuspectedException("Node is suspected");

    static {
        // Shared instance, so the stack trace is left empty.
        suspectedException.setStackTrace(new StackTraceElement[0]);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<ClientIdSet, CheckConnectedClientsAtNodeRequest> execution) {
        future.setException(suspectedException);
    }}
