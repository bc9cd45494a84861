/*
 * Converts an AllSubscribersResponse to and from Kryo by flattening its map of int keys to
 * ClientState2 into nested counted sections. Each ClientState2 writes its persistent flag, limit
 * and client id, then a count of topics. Each topic then gets a count and that many Subscription
 * objects, encoded by the shared SubscriptionOptionsSerializer. readValue walks the same three
 * levels and rebuilds Guava immutable maps and sets, whose iteration order follows the stream.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import chunk.ClientState2;
import codec.kryo.topic.SubscriptionOptionsSerializer;
import subscription.AllSubscribersResponse;
import app.client.Subscription;

import java.util.Map;
import java.util.Set;

public class MultiMapSerializer extends Serializer<AllSubscribersResponse> {
   /**
    * Passing this one static instance to writeObject and readObject ties both directions to the
    * same Subscription layout, whatever serializer Kryo itself has registered for that class.
    */
   private static final SubscriptionOptionsSerializer itemSerializer = new SubscriptionOptionsSerializer();

   public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllSubscribersResponse object) {
      Map<Integer, ClientState2> subscribers = (Map) object.getFutures();
      output.writeInt(subscribers.size());
      for (Map.Entry<Integer, ClientState2> entry : subscribers.entrySet()) {
         output.writeInt(entry.getKey());
         ClientState2 info = entry.getValue();
         output.writeBoolean(info.isPersistent());
         output.writeInt(info.getLimit());
         output.writeString(info.getClientId());
         // The unchecked cast treats the state's map as topics mapped to Subscription sets, so
         // each value must be a Set of Subscription for the inner loop to run.
         Map<String, Set<Subscription>> entries = (Map<String, Set<Subscription>>) info.getRetainedMessages();
         output.writeInt(entries.size());
         for (Map.Entry<String, Set<Subscription>> messages : entries.entrySet()) {
            output.writeString(messages.getKey());
            Set<Subscription> value = messages.getValue();
            // Example: a topic with two subscriptions writes the topic, the int 2 and then both
            // subscriptions, while an empty set writes just the 0.
            output.writeInt(value.size());
            for (Subscription subscription : value) {
               kryo.writeObject(output, subscription, itemSerializer);
            }
         }
      }
   }

   public @NotNull AllSubscribersResponse readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllSubscribersResponse> type) {
      int size = input.readInt();
      ImmutableMap.Builder<Integer, ClientState2> states = ImmutableMap.builder();
      for (int i = 0; i < size; ++i) {
         int key = input.readInt();
         boolean isPersistent = input.readBoolean();
         int limit = input.readInt();
         String clientId = input.readString();
         int listSize = input.readInt();
         ImmutableMap.Builder<String, Set<Subscription>> messages = ImmutableMap.builder();
         for (int j = 0; j < listSize; ++j) {
            String topic = input.readString();
            ImmutableSet.Builder<Subscription> options = ImmutableSet.builder();
            int optionsSize = input.readInt();
            for (int k = 0; k < optionsSize; ++k) {
               Subscription value = kryo.readObject(input, Subscription.class, itemSerializer);
               options.add(value);
            }
            messages.put(topic, options.build());
         }
         // ImmutableMap.Builder.build throws IllegalArgumentException on a repeated topic or key,
         // which a stream written from one map cannot hold. ImmutableSet.Builder instead drops an
         // equal subscription without error.
         states.put(key, new ClientState2(messages.build(), isPersistent, clientId, limit));
      }
      return new AllSubscribersResponse((Map) states.build());
   }

   @Override
   public @NotNull AllSubscribersResponse read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllSubscribersResponse> type) {
      return readValue(kryo, input, type);
   }

   @Override
   public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllSubscribersResponse object) {
      writeValue(kryo, output, object);
   }
}
