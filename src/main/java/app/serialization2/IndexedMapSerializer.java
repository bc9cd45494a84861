/*
 * Converts an AllRetainedMessagesChunkResponse to and from Kryo by flattening its map of int keys
 * to ClientState2 into nested counted sections. For each key it writes the key, persistent flag,
 * limit and client id. It then writes a count and that many topic and TelmeLin pairs, each
 * TelmeLin encoded by the serializer Kryo has for that class. readValue walks the same layout and
 * rebuilds Guava immutable maps, whose iteration order follows the stream order.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import chunk.ClientState2;
import retained2.TelmeLin;
import telmelin.AllRetainedMessagesChunkResponse;

import java.util.Map;

/**
 * Encodes a map of integer keys to ClientState2 values. Each value holds topic-to-TelmeLin
 * entries.
 */
public class IndexedMapSerializer extends Serializer<AllRetainedMessagesChunkResponse> {
   public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllRetainedMessagesChunkResponse object) {
      Map<Integer, ClientState2> states = (Map) object.getFutures();
      // Example: a single key 7 whose client has two topics writes the int 1, the int 7, the flag,
      // the limit, the client id, the int 2 and then two topic and message pairs.
      output.writeInt(states.size());
      for (Map.Entry<Integer, ClientState2> state : states.entrySet()) {
         output.writeInt(state.getKey());
         ClientState2 info = state.getValue();
         output.writeBoolean(info.isPersistent());
         output.writeInt(info.getLimit());
         output.writeString(info.getClientId());
         Map<String, TelmeLin> messages = (Map<String, TelmeLin>) info.getRetainedMessages();
         // The per-client count lets readValue stop after exactly this client's pairs, so an empty
         // map writes just 0 and the next key follows at once.
         output.writeInt(messages.size());
         for (Map.Entry<String, TelmeLin> message : messages.entrySet()) {
            output.writeString(message.getKey());
            kryo.writeObject(output, message.getValue());
         }

      }
   }

   public @NotNull AllRetainedMessagesChunkResponse readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllRetainedMessagesChunkResponse> type) {
      int size = input.readInt();
      ImmutableMap.Builder<Integer, ClientState2> states = ImmutableMap.builder();
      for (int i = 0; i < size; ++i) {
         int key = input.readInt();
         boolean isPersistent = input.readBoolean();
         int limit = input.readInt();
         String clientId = input.readString();
         int listSize = input.readInt();
         ImmutableMap.Builder<String, TelmeLin> messages = ImmutableMap.builder();
         for (int j = 0; j < listSize; ++j) {
            messages.put(input.readString(), kryo.readObject(input, TelmeLin.class));
         }
         states.put(key, new ClientState2(messages.build(), isPersistent, clientId, limit));
      }
      // build throws IllegalArgumentException if the stream repeats a key, which a stream written
      // from one Map cannot hold. The raw cast passes the typed map to the constructor with no
      // compile-time check.
      return new AllRetainedMessagesChunkResponse((Map) states.build());
   }

   @Override
   public @NotNull AllRetainedMessagesChunkResponse read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllRetainedMessagesChunkResponse> type) {
      return readValue(kryo, input, type);
   }

   @Override
   public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllRetainedMessagesChunkResponse object) {
      writeValue(kryo, output, object);
   }
}
