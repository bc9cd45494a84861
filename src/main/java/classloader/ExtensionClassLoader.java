package classloader;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader that loads the classes of one extension from its jar files.
 */
public class ExtensionClassLoader extends URLClassLoader {

    public ExtensionClassLoader(final @NotNull URL[] urls, final @Nullable ClassLoader parent) {
        super(urls, parent);
    }
}
