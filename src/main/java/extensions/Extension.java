package extensions;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A loaded extension as the program keeps it: its id, its priority among the extensions and the
 * class loader its classes come from.
 */
public interface Extension {

    @NotNull String getId();

    int getPriority();

    @Nullable ClassLoader getClassLoader();

    default @Nullable ClassLoader getExtensionClassloader() {
        return getClassLoader();
    }
}
