/*
 * Kryo serializer for Item. writeItem emits the packet id, the state value, the reason string and
 * then the user properties in Kryo's class-and-object form, and readItem consumes the same four
 * fields in the same order to build a new Item.
 */
package codec2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import item.Item;
import properties.UserProperties;
import state.ItemState;

public class ItemSerializer extends Serializer {

  public void writeItem(
    final Kryo kryo, final Output output, final Item item) {

    output.writeInt(item.packetId());
    output.writeInt(item.state().getValue());
    output.writeString(item.reasonString());
    // The class tag written here is what readItem's readClassAndObject uses to choose how to read
    // the properties back, and a null written here reads back as null.
    kryo.writeClassAndObject(output, item.userProperties());
  }

  public Item readItem(final Kryo kryo, final Input input, final Class<Item> aClass) {

    final int ttl = input.readInt();
    final ItemState expiry = ItemState.fromValue(input.readInt());
    final String topic = input.readString();
    final UserProperties properties = (UserProperties) kryo.readClassAndObject(input);

    return new Item(ttl, expiry, topic, properties);
  }

  @Override
  public Object read(final Kryo kryo, final Input input, final Class aClass) {

    return readItem(kryo, input, aClass);
  }

  @Override
  public void write(final Kryo kryo, final Output output, final Object o) {

    writeItem(kryo, output, (Item) o);
  }
}
