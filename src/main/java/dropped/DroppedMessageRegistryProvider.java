package dropped;

import extension.DroppedMessageRegistry;

import javax.inject.Provider;

/**
 * The one registry of dropped messages (bound as a singleton).
 */
public class DroppedMessageRegistryProvider implements Provider<DroppedMessageRegistry> {

    @Override
    public DroppedMessageRegistry get() {
        return new DroppedMessageRegistry();
    }
}
