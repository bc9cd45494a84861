/*
 * Encodes a ClientSessionSharedSubscriptionGetRequest as nothing but its client id string and
 * rebuilds the request from that string on read.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import subscription.ClientSessionSharedSubscriptionGetRequest;

public class StringValueSerializer2 extends Serializer<ClientSessionSharedSubscriptionGetRequest> {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClientSessionSharedSubscriptionGetRequest object) {
        // The client id is the whole record; no length or version prefix is added, so read
        // consumes exactly one string.
        output.writeString(object.getClientId());
    }

    @Override
    @NotNull
    public ClientSessionSharedSubscriptionGetRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientSessionSharedSubscriptionGetRequest> type) {
        String clientId = input.readString();
        return new ClientSessionSharedSubscriptionGetRequest(clientId);
    }
}
