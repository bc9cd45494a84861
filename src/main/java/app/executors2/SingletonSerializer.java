package app.executors2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The Kryo serializer of a message type that has a single instance (an INSTANCE constant): it
 * writes no bytes and reads back that instance.
 */
public class SingletonSerializer<T> extends Serializer<T> {

    private final @NotNull T instance;

    public SingletonSerializer(final @NotNull T instance) {
        this.instance = instance;
        setImmutable(true);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull T object) {
    }

    @Override
    public @NotNull T read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<T> type) {
        return instance;
    }
}
