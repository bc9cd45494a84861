package chunk;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * How a paged scan over the cluster is run: its attributes and tags, whether the nodes are asked
 * one after another (SERIAL) or all at once (PARALLEL), and the timeout of one request.
 */
public class RequestContext {

    public static final int DEFAULT_TIMEOUT = 0;

    public enum Mode {
        SERIAL(0),
        PARALLEL(1);

        private final int value;

        Mode(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static @NotNull Mode fromValue(final int value) {
            for (final Mode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("No request mode with value " + value);
        }
    }

    /** The same choice under the name the iterating callers use. */
    public enum IterationType {
        SERIAL,
        PARALLEL
    }

    private final @NotNull ImmutableMap<String, String> attributes;
    private final @NotNull ImmutableSet<String> tags;
    private final @NotNull Mode mode;
    private final int timeout;

    public RequestContext(final @NotNull ImmutableMap<String, String> attributes, final @NotNull ImmutableSet<String> tags) {
        this(attributes, tags, Mode.SERIAL, DEFAULT_TIMEOUT);
    }

    public RequestContext(final @NotNull ImmutableMap<String, String> attributes, final @NotNull ImmutableSet<String> tags,
                          final @NotNull Mode mode, final int timeout) {
        this.attributes = attributes;
        this.tags = tags;
        this.mode = mode;
        this.timeout = timeout;
    }

    public @NotNull ImmutableMap<String, String> getAttributes() {
        return attributes;
    }

    public @NotNull ImmutableSet<String> getTags() {
        return tags;
    }

    public @NotNull Mode getMode() {
        return mode;
    }

    public @NotNull IterationType getIterationType() {
        return mode == Mode.PARALLEL ? IterationType.PARALLEL : IterationType.SERIAL;
    }

    public int getTimeout() {
        return timeout;
    }
}
