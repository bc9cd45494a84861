/*
 * Handles the result of a connection lookup and completes one caller-owned SettableFuture, either
 * directly or by chaining a second lookup. A null connection fails the future. A connection with
 * no details, or with details that are not complete, completes the future with a ClientDetails
 * that holds only the connection. Only complete details lead to detailService.lookup by client id
 * and session id, whose outcome ClientDetailCallback writes into the same future. A failure of the
 * first lookup is forwarded to that future too.
 */
package app.clientdetail2;

import app.futures.FutureUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import clients.ClientDetailService;
import clients.ClientDetailServiceImpl;
import clients.ClientDetails;
import clients.ConnectionResult;

public class ClientDetailLookupCallback implements FutureCallback {
    public ClientDetailLookupCallback(SettableFuture<ClientDetails> future, String clientId,
                                      ClientDetailServiceImpl detailService) {
        this.future = future;
        this.clientId = clientId;
        this.detailService = detailService;
    }

    private final SettableFuture<ClientDetails> future;
    private final String clientId;
    private final ClientDetailService detailService;

    public void handleSession(@Nullable ConnectionResult session) {
        if (session == null) {
            future.setException(new NullPointerException("ClientDetailSessionWrapper not found!"));
            return;
        }
        if (session.getDetails() == null) {
            final ClientDetails details = new ClientDetails();
            details.setConnection(session);
            future.set(details);
            return;
        }
        if (!session.getDetails().isComplete()) {
            final ClientDetails details = new ClientDetails();
            details.setConnection(session);
            future.set(details);
            return;
        }

        // Returns before the future is set; the callback later pairs this session with the lookup
        // result.
        FutureUtils.addCallback(detailService.lookup(clientId, session.getDetails().getSessionId()),
                new ClientDetailCallback(future, session));

    }

    @Override
    public void onFailure(Throwable throwable) {
        future.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable Object o) {
        handleSession((ConnectionResult)o);
    }
}
