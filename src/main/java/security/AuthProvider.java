package security;

/**
 * Provides authentication, bound to {@link AuthProviderImpl}. It has no members, as no caller uses any.
 */
public interface AuthProvider {
}
