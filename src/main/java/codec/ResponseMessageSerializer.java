/*
 * Kryo serializer for ResponseMessage that writes the status as its int value, then the error
 * code, then the body with its class tag, and reads the three back in that order. The body goes
 * through writeClassAndObject, so it can be any registered type, or null.
 */
package codec;

import responses.ResponseMessage;
import responses.ResponseStatus;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ResponseMessageSerializer extends Serializer {
    public ResponseMessageSerializer() {
    }

    public void writeResponseMessage(final Kryo kryo, final Output output, final ResponseMessage message) {
        output.writeInt(message.getCode().getValue());
        output.writeInt(message.getErrorCode());
        kryo.writeClassAndObject(output, message.getBody());
    }

    public ResponseMessage readResponseMessage(final Kryo kryo, final Input input, final Class<ResponseMessage> type) {
        final int statusValue = input.readInt();
        final int errorCode = input.readInt();
        // The status is decoded only after both ints are read, because the reads must follow the
        // write order.
        final ResponseStatus status = ResponseStatus.fromValue(statusValue);
        final Object message = kryo.readClassAndObject(input);
        // The constructor takes status, body, error code, which differs from the wire order of
        // status, error code, body.
        return new ResponseMessage(status, message, errorCode);
    }

    @Override
    public Object read(final Kryo kryo, final Input input, final Class type) {
        return readResponseMessage(kryo, input, type);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Object o) {
        writeResponseMessage(kryo, output, (ResponseMessage) o);
    }
}
