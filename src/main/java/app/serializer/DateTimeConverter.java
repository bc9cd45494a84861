package app.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * JSON form of the points in time that the REST API hands out: a time held as milliseconds since
 * the epoch is written as an ISO-8601 date-time in UTC, for example "2024-05-01T10:15:30.123Z",
 * and read back from any ISO-8601 date-time with an offset.
 */
public final class DateTimeConverter {

    private DateTimeConverter() {
    }

    public static class DateTimeSerializer extends JsonSerializer<Long> {

        @Override
        public void serialize(final @NotNull Long value, final @NotNull JsonGenerator generator,
                              final @NotNull SerializerProvider provider) throws IOException {
            generator.writeString(DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(value)));
        }
    }

    public static class DateTimeDeserializer extends JsonDeserializer<Long> {

        @Override
        public @Nullable Long deserialize(final @NotNull JsonParser parser,
                                          final @NotNull DeserializationContext context) throws IOException {
            final String text = parser.getValueAsString();
            if (text == null || text.isEmpty()) {
                return null;
            }
            try {
                return OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
            } catch (final DateTimeParseException e) {
                return (Long) context.handleWeirdStringValue(Long.class, text, "not an ISO-8601 date-time");
            }
        }
    }
}
