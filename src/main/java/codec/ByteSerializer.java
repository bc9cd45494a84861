/*
 * Declares the conversion contract between objects and bytes: reading from or writing to streams,
 * decoding whole arrays or a slice given by offset and length, optionally into a requested type,
 * and encoding a status or a boolean flag.
 */
package codec;

import app.errors.WrappedException;

import responses.ResponseStatus;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.InputStream;
import java.io.OutputStream;

public interface ByteSerializer {

    <T> T deserializeStream(@NotNull InputStream stream, @NotNull Class<T> type) throws WrappedException;

    void serializeStream(@NotNull Object value, @NotNull OutputStream output);

    <T> T deserializeAs(byte @NotNull [] buffer, @NotNull Class<T> requestedType) throws WrappedException;

    Object deserialize(byte @NotNull [] buffer) throws WrappedException;

    Object deserializeRange(byte @NotNull [] buffer, int offset, int length) throws WrappedException;

    byte[] serialize(@NotNull Object value);

    <T> byte[] serializeTyped(@NotNull T payload);

    byte[] serializeStatus(@NotNull ResponseStatus status);

    byte[] serializeFlag(boolean flag);
}
