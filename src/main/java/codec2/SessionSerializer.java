/*
 * Kryo serializer for PubCompMessage. writeSession emits the packet id, the state value and the
 * reason string, then the user properties with Kryo's class tag, and readSession reads the same
 * four fields in that order into a new PubCompMessage.
 */
package codec2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import properties.UserProperties;
import pubcomp.PubCompMessage;
import state.PubCompState;

public class SessionSerializer extends Serializer {

  public void writeSession(
    final Kryo kryo, final Output output, final PubCompMessage message) {

    output.writeInt(message.packetId());
    output.writeInt(message.state().getValue());
    output.writeString(message.reasonString());
    kryo.writeClassAndObject(output, message.userProperties());
  }

  public PubCompMessage readSession(final Kryo kryo, final Input input, final Class<PubCompMessage> tClass) {

    final int ttl = input.readInt();
    final PubCompState expiry = PubCompState.fromValue(input.readInt());
    final String topic = input.readString();
    // readClassAndObject uses the class recorded by writeClassAndObject to choose how to read the
    // properties.
    final UserProperties properties = (UserProperties) kryo.readClassAndObject(input);

    return new PubCompMessage(ttl, expiry, topic, properties);
  }

  @Override
  public Object read(final Kryo kryo, final Input input, final Class aClass) {

    return readSession(kryo, input, aClass);
  }

  @Override
  public void write(final Kryo kryo, final Output output, final Object message) {

    writeSession(kryo, output, (PubCompMessage) message);
  }
}
