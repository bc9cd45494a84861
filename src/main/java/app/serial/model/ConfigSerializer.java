/*
 * Writes every field of a Config to a Kryo stream in one fixed order and reads them back by
 * position into the Config constructor; read and write delegate to the typed methods. Both
 * optional byte arrays are preceded by a presence flag and a four-byte length, and the entries
 * list is stored with its class. The last two values, a hidden flag and a tag, are treated as
 * optional by the reader, so they must stay at the end of the record.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import clients.Config;

public class ConfigSerializer extends Serializer {

    public void encodeConfig(Kryo kryo, Output output, Config config) {
        output.writeBoolean(config.isEnabled());
        output.writeString(config.getHost());
        output.writeString(config.getPath());

        // The flag written here comes from hasBlob rather than a null check; the reader uses it to
        // decide whether a length and bytes follow, and also passes it to Config.
        output.writeBoolean(config.hasBlob());
        if (config.hasBlob()) {
            output.writeInt(config.getBlob().length);
            output.writeBytes(config.getBlob());
        }

        output.writeString(config.getRealm());
        output.writeInt(config.getPort());
        output.writeInt(config.getMaxSize());
        output.writeString(config.getAlias());
        output.writeString(config.getSuffix());
        output.writeString(config.getLabel());
        output.writeInt(config.getLimit());
        output.writeString(config.getOwner());
        output.writeInt(config.getPriority());

        // Written with its class so the reader gets the concrete list type back; Kryo also allows
        // null here.
        kryo.writeClassAndObject(output, config.getEntries());

        output.writeBoolean(config.isActive());

        output.writeLong(config.getCreatedAt());
        output.writeLong(config.getUpdatedAt());
        output.writeLong(config.getExpiresAt());
        output.writeLong(config.getLastSeen());
        output.writeLong(config.getDeadline());

        output.writeString(config.getTitle());
        output.writeString(config.getDescription());
        output.writeString(config.getNote());

        // Unlike the blob, this flag comes from a null check, so a null extra decodes as null.
        output.writeBoolean(config.getExtra() != null);
        if (config.getExtra() != null) {
            output.writeInt(config.getExtra().length);
            output.writeBytes(config.getExtra());
        }

        output.writeBoolean(config.isVerified());

        output.writeBoolean(config.isHidden());

        output.writeString(config.getTag());
    }

    /**
     * Each read must mirror the matching write above in type and order; one mismatch shifts every
     * later field.
     */
    public Config decodeConfig(Kryo kryo, Input input, Class<Config> type) {
        boolean enabled = input.readBoolean();
        String host = input.readString();
        String path = input.readString();

        boolean hasBody = input.readBoolean();

        byte[] blob = null;
        if (hasBody) {
            blob = input.readBytes(input.readInt());
        }

        String realm = input.readString();
        int port = input.readInt();
        int maxAge = input.readInt();
        String alias = input.readString();
        String group = input.readString();
        String label = input.readString();
        int limit = input.readInt();
        String owner = input.readString();
        int priority = input.readInt();

        ImmutableList entries = (ImmutableList) kryo.readClassAndObject(input);

        boolean active = input.readBoolean();

        long createdAt = input.readLong();
        long updatedAt = input.readLong();
        long expires = input.readLong();
        long lastSeen = input.readLong();
        long downDetected = input.readLong();

        String title = input.readString();
        String description = input.readString();
        String note = input.readString();

        boolean hasExtra = input.readBoolean();

        byte[] extra = null;
        if (hasExtra) {
            extra = input.readBytes(input.readInt());
        }

        boolean verified = input.readBoolean();

        // Stays null when at most one byte remains after the verified flag.
        String tag = null;
        // Hidden flag and tag are only read when more data follows
        if (input.limit() - input.position() > 1) {
            input.readBoolean();

            tag = input.readString();
        }

        // Arguments are positional: tag is passed right after group, and hasBody goes in beside
        // the blob itself.
        return new Config(enabled, host, path, hasBody, blob, realm, port, maxAge, alias, group, tag, label,
                limit, owner, priority, entries, active, createdAt, updatedAt, expires, lastSeen, downDetected,
                title, description, note, extra, verified);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeConfig(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeConfig(kryo, output, (Config) object);
    }
}
