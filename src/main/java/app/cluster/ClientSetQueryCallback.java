/*
 * Owns the PersistedClients future for an offline client query and converts raw
 * ClientInfoCollection replies into it. onSuccess maps each client info through
 * PersistedClient.fromClientInfo into an immutable set, so equal entries collapse into one.
 * completeWithEmpty and completeWithError let a helper such as ClientListCallback finish the same
 * future.
 */
package app.cluster;

import session.request.OfflineClientInformationRequest;

import clients.ClientInfoCollection;

import clients.PersistedClient;

import clients.PersistedClients;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import callback.FutureResponseCallback;

import request.RequestExecution;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableSet.toImmutableSet;

public class ClientSetQueryCallback
        extends FutureResponseCallback<PersistedClients, OfflineClientInformationRequest> {

    @Override
    public void onSuspected(@NotNull RequestExecution<PersistedClients, OfflineClientInformationRequest> execution) {
        future.set(PersistedClients.EMPTY);
    }

    public void completeWithEmpty() {
        future.set(PersistedClients.EMPTY);
    }

    public void completeWithError(@NotNull final Throwable error) {
        future.setException(error);
    }

    public void onSuccess(@Nullable ClientInfoCollection result) {
        // Any exception here, from the null check on result or from a failing conversion, fails
        // the future instead of escaping to the caller.
        try {
            checkNotNull(result, "result must not be null");
            final PersistedClients collection = new PersistedClients(result.getClientInfos().stream()
                    .map(PersistedClient::fromClientInfo)
                    .collect(toImmutableSet()));
            super.onSuccess(collection);
        } catch (final @NotNull Exception e) {
            completeWithError(e);
        }
    }
}
