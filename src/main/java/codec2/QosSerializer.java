/*
 * Kryo serializer that stores a Qos as its four-byte int value and restores it through
 * Qos.fromValue. The untyped read and write overrides just cast and delegate to readQos and
 * writeQos.
 */
package codec2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import qos.Qos;

public class QosSerializer extends Serializer {

  public void writeQos(final Kryo kryo, final Output output, final Qos qos) {

    output.writeInt(qos.getValue());
  }

  public Qos readQos(final Kryo kryo, final Input input, final Class<Qos> aClass) {

    return Qos.fromValue(input.readInt());
  }

  @Override
  public Object read(
    final Kryo kryo, final Input input, final Class aClass) {

    return readQos(kryo, input, aClass);
  }

  @Override
  public void write(
    final Kryo kryo, final Output output, final Object o) {

    writeQos(kryo, output, (Qos) o);
  }
}
