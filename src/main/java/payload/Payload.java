package payload;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A message payload as it travels between nodes: its bytes and a label naming it.
 */
public class Payload {

    private final @Nullable String label;
    private final byte @NotNull [] bytes;

    public Payload(final @Nullable String label, final byte @NotNull [] bytes) {
        this.label = label;
        this.bytes = bytes;
    }

    public @Nullable String label() {
        return label;
    }

    public byte @NotNull [] bytes() {
        return bytes;
    }

    /** The label: the payload id, for the replication of payloads (app/replication/PayloadPutAllHandler). */
    public @Nullable String getKey() {
        return label;
    }

    public byte @NotNull [] getValue() {
        return bytes;
    }
}
