/*
 * Encodes a ChunkedSessionsMapResponse as a map from int keys to ClientState2 values. Each value
 * holds a connected flag, a session expiry, a node id and a nested map of ClientSession objects.
 * The nested sessions go through the injected PublishMessageSerializer, so their byte layout is
 * the one that serializer writes and reads. readClientStateMap walks the same sequence: the outer
 * count, then for each entry its key, the scalar fields, the inner count and the inner key-session
 * pairs.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import chunk.ClientState2;

import session.ClientSession;

import session.request.ChunkedSessionsMapResponse;

import java.util.Map;

import javax.inject.Inject;

public class ClientStateMapSerializer extends Serializer {

    /**
     * Injected, so writing and reading both use this one instance for every nested ClientSession.
     */
    private final @NotNull PublishMessageSerializer serializer;

    @Inject
    public ClientStateMapSerializer(@NotNull PublishMessageSerializer serializer) {
        this.serializer = serializer;
    }

    public void writeClientStateMap(@NotNull Kryo kryo, @NotNull Output output, @NotNull ChunkedSessionsMapResponse object) {

        // The raw Map cast views getFutures as Integer to ClientState2. Any key or value of
        // another type throws ClassCastException in the loop below.
        final Map<Integer, ClientState2> sessions = (Map) object.getFutures();

        output.writeInt(sessions.size());

        for (Map.Entry<Integer, ClientState2> entry : sessions.entrySet()) {

            output.writeInt(entry.getKey());

            // Content
            final ClientState2 value = entry.getValue();

            output.writeBoolean(value.isConnected());
            output.writeInt(value.getSessionExpiry());
            output.writeString(value.getNodeId());

            final Map<String, ClientSession> clientSessions = value.getSessions();

            // The inner count comes before the pairs, so the reader knows how many key-session
            // pairs to read before the next outer key.
            output.writeInt(clientSessions.size());

            for (Map.Entry<String, ClientSession> each : clientSessions.entrySet()) {
                output.writeString(each.getKey());
                kryo.writeObject(output, each.getValue(), serializer);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public ChunkedSessionsMapResponse readClientStateMap(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ChunkedSessionsMapResponse> type) {

        final int len = input.readInt();

        final ImmutableMap.Builder<Integer, ClientState2> builder = ImmutableMap.builder();

        for (int i = 0; i < len; i++) {

            final int hashCode = input.readInt();

            // Content
            final boolean connected = input.readBoolean();
            final int sessionExpiry = input.readInt();
            final String nodeId = input.readString();
            final int sessionInfoLength = input.readInt();

            final ImmutableMap.Builder<String, ClientSession> mapBuilder = ImmutableMap.builder();
            for (int k = 0; k < sessionInfoLength; k++) {
                final String key = input.readString();
                final ClientSession clientSessionPersistence = kryo.readObject(input, ClientSession.class, serializer);
                mapBuilder.put(key, clientSessionPersistence);
            }
            // ImmutableMap.Builder.build throws IllegalArgumentException on a repeated key, so a
            // stream with two equal inner keys fails here. Two equal outer keys fail at the final
            // build.
            final ImmutableMap<String, ClientSession> sessions = mapBuilder.build();
            final ClientState2 clientState = new ClientState2(sessions, connected, nodeId, sessionExpiry);

            builder.put(hashCode, clientState);
        }

        return new ChunkedSessionsMapResponse((Map) builder.build());
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readClientStateMap(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeClientStateMap(kryo, output, (ChunkedSessionsMapResponse) o);
    }

}
