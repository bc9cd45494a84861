package origin;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

/**
 * Extra named byte values that travel with a publish (its origin data), kept in the order given.
 */
public class Origin {

    private static final @NotNull Origin EMPTY = new Origin(ImmutableMap.of());

    private final @NotNull ImmutableMap<String, byte[]> values;

    private Origin(final @NotNull ImmutableMap<String, byte[]> values) {
        this.values = values;
    }

    public static @NotNull Origin of(final @NotNull Map<String, byte[]> values) {
        return values.isEmpty() ? EMPTY : new Origin(ImmutableMap.copyOf(values));
    }

    public static @NotNull Origin empty() {
        return EMPTY;
    }

    public static @NotNull Origin getDefault() {
        return EMPTY;
    }

    public @NotNull ImmutableMap<String, byte[]> toMap() {
        return values;
    }
}
