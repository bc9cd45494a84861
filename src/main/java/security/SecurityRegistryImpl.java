package security;

import com.hivemq.extension.sdk.api.services.auth.SecurityRegistry;

/**
 * The extensions' security registry. It has no members, as no caller uses any.
 */
public class SecurityRegistryImpl implements SecurityRegistry {
}
