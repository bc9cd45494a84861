package initializer;

import com.hivemq.extension.sdk.api.services.intializer.InitializerRegistry;

/**
 * The extensions' initializer registry. It has no members, as no caller uses any.
 */
public class InitializerRegistryImpl implements InitializerRegistry {
}
