package buckets;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;

/**
 * One bucket of a bucketed Xodus persistence: its own environment (folder) and the one store in it.
 */
public class Bucket implements AutoCloseable {

    private final @NotNull Environment environment;
    private final @NotNull Store store;

    public Bucket(final @NotNull Environment environment, final @NotNull Store store) {
        this.environment = environment;
        this.store = store;
    }

    public @NotNull Environment getEnvironment() {
        return environment;
    }

    public @NotNull Store getStore() {
        return store;
    }

    @Override
    public void close() {
        if (environment.isOpen()) {
            environment.close();
        }
    }
}
