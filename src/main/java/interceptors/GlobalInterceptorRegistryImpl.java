package interceptors;

import com.hivemq.extension.sdk.api.services.interceptor.GlobalInterceptorRegistry;

/**
 * The extensions' global interceptor registry. It has no members, as no caller uses any.
 */
public class GlobalInterceptorRegistryImpl implements GlobalInterceptorRegistry {
}
