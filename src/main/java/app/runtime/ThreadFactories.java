package app.runtime;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factories that name their threads by a {@link String#format} pattern, where "%d" is the
 * thread's number in its pool (a pattern without it gives every thread the same name).
 */
public final class ThreadFactories {

    private ThreadFactories() {
    }

    public static @NotNull ThreadFactory create(final @NotNull String nameFormat) {
        return new ThreadFactoryBuilder().setNameFormat(nameFormat.replace("%", "%%").replace("%%d", "%d")).build();
    }

    public static @NotNull ThreadFactory newThreadFactory(final @NotNull String nameFormat) {
        return create(nameFormat);
    }

    public static @NotNull ThreadFactory named(final @NotNull String nameFormat) {
        return create(nameFormat);
    }

    public static @NotNull ThreadFactory namedFactory(final @NotNull String nameFormat) {
        return create(nameFormat);
    }
}
