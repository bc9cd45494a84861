/*
 * Converts RetainHandling to and from JSON through three fixed names. One name differs from its
 * enum constant: SEND_IF_SUBSCRIPTION_DOES_NOT_EXIST is written and read as
 * SEND_IF_NEW_SUBSCRIPTION, so the enum's own name() is never used. Null becomes JSON null, empty
 * text becomes null, and unknown text raises a ResponseException naming the value.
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

import app.retain.RetainHandling;

import responses.ResponseFactory;

import rest.exception.ResponseException;

import java.io.IOException;

public class RetainHandlingJson {

    /**
     * Used both as output strings and as case labels in readRetainHandling, so they have to remain
     * compile-time constants, and any change alters the accepted input too.
     */
    public static final @NotNull String send = "SEND";
    public static final @NotNull String sendIfNewSubscription = "SEND_IF_NEW_SUBSCRIPTION";
    public static final @NotNull String doNotSend = "DO_NOT_SEND";


    public static class RetainHandlingSerializer extends JsonSerializer<RetainHandling> {

        public void writeRetainHandling(
                final @Nullable RetainHandling retainHandling,
                final @NotNull JsonGenerator jsonGenerator,
                final @NotNull SerializerProvider serializerProvider)
                throws IOException {

            if (retainHandling == null) {
                jsonGenerator.writeNull();
            } else {
                switch (retainHandling) {
                    case SEND:
                        jsonGenerator.writeString(send);
                        break;
                    // This is where the JSON name departs from the constant name.
                    case SEND_IF_SUBSCRIPTION_DOES_NOT_EXIST:
                        jsonGenerator.writeString(sendIfNewSubscription);
                        break;
                    case DO_NOT_SEND:
                        jsonGenerator.writeString(doNotSend);
                        break;
                }
            }
        }

        @Override
        public void serialize(
                final @Nullable RetainHandling retainHandling,
                final @NotNull JsonGenerator jsonGenerator,
                final @NotNull SerializerProvider serializerProvider)
                throws IOException {
            writeRetainHandling(retainHandling, jsonGenerator, serializerProvider);
        }
    }


    public static class RetainHandlingDeserializer extends JsonDeserializer<RetainHandling> {

        @SuppressWarnings("Duplicates")
        public @Nullable RetainHandling readRetainHandling(
                final @NotNull JsonParser jsonParser,
                final @NotNull DeserializationContext deserializationContext)
                throws IOException {

            final String text = jsonParser.getText();
            if (Strings.isNullOrEmpty(text)) {
                return null;
            }

            // Exact, case-sensitive match; the order of the cases does not matter since the labels
            // are distinct.
            switch (text) {
                case sendIfNewSubscription:
                    // The constant's own name, SEND_IF_SUBSCRIPTION_DOES_NOT_EXIST, is not
                    // accepted as input and falls through to the error.
                    return RetainHandling.SEND_IF_SUBSCRIPTION_DOES_NOT_EXIST;
                case send:
                    return RetainHandling.SEND;
                case doNotSend:
                    return RetainHandling.DO_NOT_SEND;
            }
            // Example: SEND_ONCE gives Illegal value 'SEND_ONCE' for retainHandling.
            throw new ResponseException(ResponseFactory.create("Illegal value '" + text + "' for retainHandling"));
        }

        @Override
        public @Nullable RetainHandling deserialize(
                final @NotNull JsonParser jsonParser,
                final @NotNull DeserializationContext deserializationContext)
                throws IOException {
            return readRetainHandling(jsonParser, deserializationContext);
        }
    }
}
