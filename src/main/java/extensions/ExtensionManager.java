package extensions;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import classloader.ExtensionClassLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.inject.Singleton;

/**
 * Knows the extensions that run in this node, by the class loader that loaded them, and tells
 * interested parts when one of them stops and is removed. The class loader of an object an
 * extension hands in (a view, a callback, an authenticator) identifies that extension.
 */
@Singleton
public class ExtensionManager {

    private final @NotNull Map<ClassLoader, Extension> extensions = new ConcurrentHashMap<>();
    private final @NotNull Map<String, Long> trialModeExpirations = new ConcurrentHashMap<>();
    private final @NotNull List<Consumer<Extension>> stopListeners = new CopyOnWriteArrayList<>();
    private final @NotNull List<Consumer<Extension>> removalListeners = new CopyOnWriteArrayList<>();

    /**
     * Records a started extension under its class loader.
     */
    public void addExtension(final @NotNull Extension extension) {
        if (extension.getClassLoader() != null) {
            extensions.put(extension.getClassLoader(), extension);
        }
    }

    /**
     * Forgets a stopped extension: the stop listeners run first, then the removal listeners.
     */
    public void removeExtension(final @NotNull Extension extension) {
        if (extension.getClassLoader() != null) {
            extensions.remove(extension.getClassLoader());
        }
        trialModeExpirations.remove(extension.getId());
        stopListeners.forEach(listener -> listener.accept(extension));
        removalListeners.forEach(listener -> listener.accept(extension));
    }

    public @Nullable Extension getByClassLoader(final @Nullable ClassLoader classLoader) {
        return classLoader == null ? null : extensions.get(classLoader);
    }

    public @Nullable Extension getExtensionForClassLoader(final @Nullable ClassLoader classLoader) {
        return getByClassLoader(classLoader);
    }

    public @Nullable Extension getByExtensionClassLoader(final @Nullable ExtensionClassLoader classLoader) {
        return getByClassLoader(classLoader);
    }

    public @Nullable Extension getExtensionForClassloader(final @Nullable ExtensionClassLoader classLoader) {
        return getByClassLoader(classLoader);
    }

    public @Nullable Extension getExtension(final @NotNull String extensionId) {
        for (final Extension extension : extensions.values()) {
            if (extension.getId().equals(extensionId)) {
                return extension;
            }
        }
        return null;
    }

    /**
     * @return the id of the extension that the class loader belongs to, or null for a class loader
     * of the node itself.
     */
    public @Nullable String getExtensionId(final @Nullable ClassLoader classLoader) {
        final Extension extension = getByClassLoader(classLoader);
        return extension == null ? null : extension.getId();
    }

    /**
     * @return the time (epoch millis) each extension's trial mode expired, by extension id.
     */
    public @NotNull Map<String, Long> getTrialModeExpirations() {
        return ImmutableMap.copyOf(trialModeExpirations);
    }

    public void addStopListener(final @NotNull Consumer<Extension> listener) {
        stopListeners.add(listener);
    }

    public void registerExtensionStopListener(final @NotNull Consumer<Extension> listener) {
        stopListeners.add(listener);
    }

    public void addStopCallback(final @NotNull Consumer<Extension> callback) {
        stopListeners.add(callback);
    }

    public void addRemovalListener(final @NotNull Consumer<Extension> listener) {
        removalListeners.add(listener);
    }
}
