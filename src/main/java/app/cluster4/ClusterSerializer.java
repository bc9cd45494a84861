/*
 * Encodes cluster messages and replies with Kryo, writing each value's class before it so a read
 * needs no expected type. Each thread lazily builds its own Kryo from whatever supplier useKryo
 * last set. Until useKryo has run, every read or write throws IllegalStateException, so it must be
 * called before the first message. All byte-array writes go through serialize, and all byte-array
 * reads go through deserializeRange. Kryo failures on the read paths are wrapped in
 * WrappedException. Several getters simply return this same instance.
 */
package app.cluster4;

import app.errors.WrappedException;

import codec.ByteSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import responses.ResponseStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

/**
 * Encodes cluster messages and replies with the program's Kryo catalogue (one Kryo per thread,
 * built by the supplier handed in with {@link #useKryo}). Every value is written with its class.
 */
public class ClusterSerializer implements ByteSerializer {

    private volatile @NotNull Supplier<Kryo> kryoSupplier = () -> {
        throw new IllegalStateException("The cluster serializer has no Kryo catalogue yet");
    };
    /**
     * The supplier runs once per thread, on that thread's first kryo() call. A thread keeps its
     * Kryo even if useKryo later sets another supplier. A supplier that throws leaves nothing
     * cached, so the thread's next call tries again.
     */
    private final @NotNull ThreadLocal<Kryo> kryos = ThreadLocal.withInitial(() -> kryoSupplier.get());

    /**
     * These three numbers are only stored and handed back by the getters; encoding and decoding
     * never read them.
     */
    private final int queryLimit;
    private final int replication;
    private final int bucketCount;

    public ClusterSerializer(final int queryLimit, final int replication, final int bucketCount) {
        this.queryLimit = queryLimit;
        this.replication = replication;
        this.bucketCount = bucketCount;
    }

    public void useKryo(final @NotNull Supplier<Kryo> kryoSupplier) {
        this.kryoSupplier = kryoSupplier;
    }

    private @NotNull Kryo kryo() {
        return kryos.get();
    }

    public @NotNull ByteSerializer get() {
        return this;
    }

    public @NotNull ByteSerializer getValue() {
        return this;
    }

    public @NotNull ByteSerializer getCodec() {
        return this;
    }

    public @NotNull ByteSerializer getInstance() {
        return this;
    }

    public @NotNull ByteSerializer getMessageSerializer() {
        return this;
    }

    /**
     * The most keys one query hands back.
     */
    public int getQueryLimit() {
        return queryLimit;
    }

    /**
     * The number of replicas each entry is kept on.
     */
    public int getReplication() {
        return replication;
    }

    /**
     * The number of buckets the persistence is split into.
     */
    public int getCount() {
        return bucketCount;
    }

    @Override
    public <T> T deserializeStream(final @NotNull InputStream stream, final @NotNull Class<T> type) throws WrappedException {
        // Closing the Input also closes the caller's stream. A value of the wrong type fails
        // type.cast with ClassCastException, which is a RuntimeException and so is wrapped too.
        try (final Input input = new Input(stream)) {
            return type.cast(kryo().readClassAndObject(input));
        } catch (final RuntimeException e) {
            throw new WrappedException("Could not read a " + type.getSimpleName(), e);
        }
    }

    @Override
    public void serializeStream(final @NotNull Object value, final @NotNull OutputStream output) {
        // flush pushes Kryo's buffered bytes into the given stream. The Output is not closed, so
        // the caller's stream stays open.
        final Output out = new Output(output);
        kryo().writeClassAndObject(out, value);
        out.flush();
    }

    @Override
    public <T> T deserializeAs(final byte @NotNull [] buffer, final @NotNull Class<T> requestedType) throws WrappedException {
        // Read failures already arrive wrapped from deserialize, so only the cast is checked here.
        // A null value passes the cast and is returned as null.
        final Object value = deserialize(buffer);
        try {
            return requestedType.cast(value);
        } catch (final ClassCastException e) {
            throw new WrappedException("Expected a " + requestedType.getSimpleName(), e);
        }
    }

    @Override
    public Object deserialize(final byte @NotNull [] buffer) throws WrappedException {
        return deserializeRange(buffer, 0, buffer.length);
    }

    @Override
    public Object deserializeRange(final byte @NotNull [] buffer, final int offset, final int length) throws WrappedException {
        try {
            // Reads one value from the given slice of the buffer; any bytes after it in the slice
            // are ignored.
            return kryo().readClassAndObject(new Input(buffer, offset, length));
        } catch (final RuntimeException e) {
            throw new WrappedException("Could not read a cluster message", e);
        }
    }

    @Override
    public byte[] serialize(final @NotNull Object value) {
        // 128 is only the starting capacity; the stream grows as the value needs.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
        serializeStream(value, bytes);
        return bytes.toByteArray();
    }

    @Override
    public <T> byte[] serializeTyped(final @NotNull T payload) {
        return serialize(payload);
    }

    @Override
    public byte[] serializeStatus(final @NotNull ResponseStatus status) {
        return serialize(status);
    }

    @Override
    public byte[] serializeFlag(final boolean flag) {
        // The flag is autoboxed to Boolean and written with its class, like any other value.
        return serialize(flag);
    }
}
