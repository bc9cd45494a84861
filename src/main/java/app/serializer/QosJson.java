/*
 * Converts Qos to and from JSON using three fixed upper-case names. The serializer maps each of
 * the three levels to its string and writes a JSON null for a null value; the deserializer returns
 * null for empty text, maps an exact match back to its level and rejects anything else with a
 * ResponseException naming the value.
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

import qos.Qos;

import responses.ResponseFactory;

import rest.exception.ResponseException;

import java.io.IOException;

public class QosJson {

    /**
     * These constants serve as case labels in readQos, so they must stay compile-time constant
     * strings; changing one changes both the written and the accepted text.
     */
    public static final @NotNull String atMostOnce = "AT_MOST_ONCE";
    public static final @NotNull String atLeastOnce = "AT_LEAST_ONCE";
    public static final @NotNull String exactlyOnce = "EXACTLY_ONCE";


    public static class QosSerializer extends JsonSerializer<Qos> {

        public void writeQos(
                final @Nullable Qos qos,
                final @NotNull JsonGenerator jsonGenerator,
                final @NotNull SerializerProvider serializerProvider)
                throws IOException {

            if (qos == null) {
                jsonGenerator.writeNull();
            } else {
                // Each level is written through its constant rather than name(), keeping the
                // output tied to the same strings readQos accepts.
                switch (qos) {
                    case AT_MOST_ONCE:
                        jsonGenerator.writeString(atMostOnce);
                        break;
                    case AT_LEAST_ONCE:
                        jsonGenerator.writeString(atLeastOnce);
                        break;
                    case EXACTLY_ONCE:
                        jsonGenerator.writeString(exactlyOnce);
                        break;
                }
            }
        }

        @Override
        public void serialize(
                final @Nullable Qos qos,
                final @NotNull JsonGenerator jsonGenerator,
                final @NotNull SerializerProvider serializerProvider)
                throws IOException {
            writeQos(qos, jsonGenerator, serializerProvider);
        }
    }


    public static class QosDeserializer extends JsonDeserializer<Qos> {

        @SuppressWarnings("Duplicates")
        public @Nullable Qos readQos(
                final @NotNull JsonParser jsonParser,
                final @NotNull DeserializationContext deserializationContext)
                throws IOException {

            final String text = jsonParser.getText();
            // Empty text yields null, not an error.
            if (Strings.isNullOrEmpty(text)) {
                return null;
            }

            // Matching uses String.equals, so it is case sensitive: at_most_once is rejected.
            switch (text) {
                case atMostOnce:
                    return Qos.AT_MOST_ONCE;
                case atLeastOnce:
                    return Qos.AT_LEAST_ONCE;
                case exactlyOnce:
                    return Qos.EXACTLY_ONCE;
            }
            // Reached only when no case matched, e.g. the text 2 gives Illegal value '2' for qos.
            throw new ResponseException(ResponseFactory.create("Illegal value '" + text + "' for qos"));
        }

        @Override
        public @Nullable Qos deserialize(
                final @NotNull JsonParser jsonParser,
                final @NotNull DeserializationContext deserializationContext)
                throws IOException {
            return readQos(jsonParser, deserializationContext);
        }
    }
}
