/*
 * Converts MqttMessageType to and from JSON as the plain enum constant name. The serializer writes
 * a JSON null for a null value; the deserializer returns null for empty text and turns any name
 * that is not a constant into a ResponseException carrying the rejected value.
 */
package app.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.common.base.Strings;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.trace2.MqttMessageType;

import responses.ResponseFactory;

import rest.exception.ResponseException;

import java.io.IOException;

public class EventJson {

    public static class EventSerializer extends JsonSerializer<MqttMessageType> {

        /**
         * Writes name(), so the JSON text matches the constant exactly and readEvent can parse it
         * back with valueOf.
         */
        public void writeEvent(
                final @Nullable MqttMessageType event,
                final @NotNull JsonGenerator jsonGenerator,
                final @NotNull SerializerProvider serializerProvider)
                throws IOException {

            if (event == null) {
                jsonGenerator.writeNull();
            } else {
                jsonGenerator.writeString(event.name());
            }
        }

        @Override
        public void serialize(
                final @Nullable MqttMessageType event,
                final @NotNull JsonGenerator jsonGenerator,
                final @NotNull SerializerProvider serializerProvider)
                throws IOException {
            writeEvent(event, jsonGenerator, serializerProvider);
        }
    }

    public static class EventDeserializer extends JsonDeserializer<MqttMessageType> {

        @SuppressWarnings("Duplicates")
        public @Nullable MqttMessageType readEvent(
                final @NotNull JsonParser jsonParser,
                final @NotNull DeserializationContext deserializationContext)
                throws IOException {

            final String name = jsonParser.getText();
            // Empty text maps to null rather than an error.
            if (Strings.isNullOrEmpty(name)) {
                return null;
            }

            try {
                // valueOf is case sensitive, so a lowercase or padded spelling of a valid name
                // fails.
                return MqttMessageType.valueOf(name);
            } catch (final IllegalArgumentException ignored) {
                // The IllegalArgumentException is dropped and the error carries the text, e.g. foo
                // gives Illegal value 'foo' for events.
                throw new ResponseException(ResponseFactory.create("Illegal value '" + name + "' for events"));
            }
        }

        @Override
        public @Nullable MqttMessageType deserialize(
                final @NotNull JsonParser jsonParser,
                final @NotNull DeserializationContext deserializationContext)
                throws IOException {
            return readEvent(jsonParser, deserializationContext);
        }
    }
}
