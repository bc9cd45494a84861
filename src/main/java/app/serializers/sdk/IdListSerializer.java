/*
 * Kryo serializer that writes an IdList as just its id list, through a shared
 * ImmutableListSerializer, and wraps the list read back in a new IdList.
 */
package app.serializers.sdk;

import codec.ImmutableListSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import common.IdList;

public class IdListSerializer extends Serializer {

  /**
   * Static, so one list serializer is shared by all instances of this class.
   */
  public static final @NotNull ImmutableListSerializer listSerializer = new ImmutableListSerializer();

  public void writeIds(@NotNull Kryo kryo, @NotNull Output output, @NotNull IdList object) {
    kryo.writeObject(output, object.getIds(), listSerializer);
  }

  public @NotNull IdList readIds(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<IdList> type) {
    // ImmutableList.class is passed because the list was written without a class tag. The elements
    // are assigned as strings through an unchecked raw type.
    final ImmutableList<String> ids = kryo.readObject(input, ImmutableList.class, listSerializer);
    return new IdList(ids);
  }

  @Override
  public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
    return readIds(kryo, input, type);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
    writeIds(kryo, output, (IdList) object);
  }
}
