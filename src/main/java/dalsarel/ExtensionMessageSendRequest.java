/*
 * Carries one cluster message of type DalsaRelSendRequest, made of an identifier string,
 * ExtensionMessageOptions and a raw byte payload. All three are set once in the constructor and
 * are only read back through getters.
 */
package dalsarel;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;

public class ExtensionMessageSendRequest implements ClusterMessage {

    private final @NotNull String identifier;

    private final @NotNull ExtensionMessageOptions options;

    private final @NotNull byte[] payload;

    public ExtensionMessageSendRequest(final @NotNull String identifier, final @NotNull ExtensionMessageOptions options, final @NotNull byte[] payload) {
        this.identifier = identifier;
        this.options = options;
        // The array is stored by reference, so later changes by the caller show through
        // getPayload.
        this.payload = payload;
    }

    @Override
    public @NotNull String getRequestType() {
        return "DalsaRelSendRequest";
    }

    public @NotNull String getIdentifier() {
        return identifier;
    }

    public @NotNull ExtensionMessageOptions getOptions() {
        return options;
    }

    public @NotNull byte[] getPayload() {
        return payload;
    }

}
