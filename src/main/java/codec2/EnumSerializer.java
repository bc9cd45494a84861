/*
 * Kryo serializer for ResponseStatus that stores a status as its four-byte int value and restores
 * it through ResponseStatus.fromValue. The untyped read and write overrides only cast and delegate
 * to readKind and writeKind.
 */
package codec2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import responses.ResponseStatus;

public class EnumSerializer extends Serializer {

  public void writeKind(final Kryo kryo, final Output output, final ResponseStatus kind) {

    output.writeInt(kind.getValue());
  }

  public ResponseStatus readKind(final Kryo kryo, final Input input, final Class<ResponseStatus> aClass) {

    return ResponseStatus.fromValue(input.readInt());
  }

  @Override
  public Object read(final Kryo kryo, final Input input, final Class aClass) {

    return readKind(kryo, input, aClass);
  }

  @Override
  public void write(final Kryo kryo, final Output output, final Object o) {

    writeKind(kryo, output, (ResponseStatus) o);
  }
}
