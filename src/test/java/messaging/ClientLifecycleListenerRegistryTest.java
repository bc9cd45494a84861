/*
 * Wires ExtensionManager, ClientChannelRegistryImpl, DefaultClientLifecycleListenerRegistry and
 * the SDK-facing ClientLifecycleEventRegistry together by hand. A provider is set through the
 * EventRegistry twice: first before any extension is added, when it is dropped, and then after an
 * extension whose class loader is the provider's own, when it is stored under that extension's id.
 * Removing the extension must clear the stored listener and fire an ExtensionUnloadEvent into the
 * pipeline of each registered client channel.
 */
package messaging;

import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.extension.sdk.api.events.EventRegistry;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;
import core.ClientChannelRegistryImpl;
import event.registry.ClientLifecycleEventRegistry;
import event.registry.DefaultClientLifecycleListenerRegistry;
import extensions.Extension;
import extensions.ExtensionManager;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import lifecycle.ClientChannelEvents;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client lifecycle listeners set through the SDK's EventRegistry: kept per extension, and dropped
 * (with the connected clients told) when the extension stops.
 */
class ClientLifecycleListenerRegistryTest {

    @Test
    void listener_of_an_extension_is_kept_until_the_extension_stops() {
        final ExtensionManager extensions = new ExtensionManager();
        final ClientChannelRegistryImpl channels = new ClientChannelRegistryImpl();
        final DefaultClientLifecycleListenerRegistry listeners = new DefaultClientLifecycleListenerRegistry(extensions, channels);
        final EventRegistry eventRegistry = new ClientLifecycleEventRegistry(listeners);
        // No method is overridden, so the interface must supply a default for each of them; only
        // the provider's identity and class loader matter here.
        final ClientLifecycleEventListenerProvider provider = new ClientLifecycleEventListenerProvider() {
        };

        // a provider that belongs to no started extension is ignored
        eventRegistry.setClientLifecycleEventListener(provider);
        assertTrue(listeners.getListeners().isEmpty());

        final Extension extension = new Extension() {
            @Override
            public String getId() {
                return "ext-a";
            }

            @Override
            public int getPriority() {
                return 10;
            }

            @Override
            public ClassLoader getClassLoader() {
                // Returning the provider's own class loader is what lets the registry tie the
                // provider to "ext-a" on the second registration.
                return provider.getClass().getClassLoader();
            }
        };
        extensions.addExtension(extension);
        eventRegistry.setClientLifecycleEventListener(provider);
        // The listener map is keyed by extension id, and the stored value is expected to be the
        // very same provider object.
        assertSame(provider, listeners.getListeners().get("ext-a"));

        final List<Object> userEvents = new ArrayList<>();
        // The inbound handler records every user event, so the test can see what removing the
        // extension fires into the channel.
        final EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter() {
            @Override
            public void userEventTriggered(final ChannelHandlerContext ctx, final Object event) {
                userEvents.add(event);
            }
        });
        // The connection is registered under a client id with a null listener, which is enough for
        // it to receive the unload event.
        channels.add("client-1", new ClientConnection(channel, null));

        extensions.removeExtension(extension);
        assertTrue(listeners.getListeners().isEmpty());
        // Exactly one event is expected, so removing the extension fires a single unload event for
        // the one registered channel.
        assertEquals(1, userEvents.size());
        final ClientChannelEvents.ExtensionUnloadEvent unload = (ClientChannelEvents.ExtensionUnloadEvent) userEvents.get(0);
        assertEquals("ext-a", unload.getExtensionId());
        // The embedded channel is closed by the test itself once the checks are done.
        channel.close();
    }
}
