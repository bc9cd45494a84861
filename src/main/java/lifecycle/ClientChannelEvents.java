package lifecycle;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * User events fired into the client channels' pipelines about the client life cycle.
 */
public final class ClientChannelEvents {

    private ClientChannelEvents() {
    }

    /**
     * An extension's client lifecycle listener was removed (the extension stopped): a channel
     * drops the listener instances it created from that extension's class loader.
     */
    public static class ExtensionUnloadEvent {

        private final @NotNull ClassLoader classLoader;
        private final @NotNull String extensionId;

        public ExtensionUnloadEvent(final @NotNull ClassLoader classLoader, final @NotNull String extensionId) {
            this.classLoader = classLoader;
            this.extensionId = extensionId;
        }

        public @NotNull ClassLoader getClassLoader() {
            return classLoader;
        }

        public @NotNull String getExtensionId() {
            return extensionId;
        }
    }
}
