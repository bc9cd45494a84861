/*
 * Kryo serializer for LogRequest that writes the log level as an int followed by the log name as a
 * string. read takes the two back in that order and builds a new request from them.
 */
package codec.typed;

import logging.LogLevel;
import request.LogRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for LogRequest
 */
public class TypedValueSerializer extends Serializer<LogRequest> {

    @Override
    public void write(@NotNull final Kryo kryo,
                      @NotNull final Output output,
                      @NotNull final LogRequest value) {
        // Write LogLevel as its ordinal
        final int severity = value.getLogProvider().ordinal();
        // The int written is the level's ordinal, and read hands the same int to
        // LogLevel.fromSeverity to get a level back.
        output.writeInt(severity);
        output.writeString(value.getLogName());
    }

    @Override
    @NotNull
    public LogRequest read(@NotNull final Kryo kryo,
                            @NotNull final Input input,
                            @NotNull final Class<LogRequest> type) {
        final int severity = input.readInt();
        final String logName = input.readString();
        final LogLevel logProvider = LogLevel.fromSeverity(severity);

        // The constructor takes the name before the level, which is the reverse of the stream
        // order.
        return new LogRequest(logName, logProvider);
    }
}
