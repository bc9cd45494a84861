package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds a resource in the jar (or class folder) that a class was loaded from, not in whatever
 * comes first on the class path.
 */
public final class ResourceLocator {

    private ResourceLocator() {
    }

    /**
     * @return the resource next to the class's own classes, or null if there is none
     */
    public static @Nullable URL getResource(final @NotNull Class<?> clazz, final @NotNull String name) {
        final URL classUrl = clazz.getResource(clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1) + ".class");
        if (classUrl == null) {
            return null;
        }
        final String classPath = classUrl.toString();
        final String className = clazz.getName().replace('.', '/') + ".class";
        if (!classPath.endsWith(className)) {
            return null;
        }
        try {
            return new URL(classPath.substring(0, classPath.length() - className.length()) + name);
        } catch (final MalformedURLException e) {
            return null;
        }
    }
}
