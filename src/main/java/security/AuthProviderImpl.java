package security;

/**
 * The authentication provider. It has no members, as no caller uses any.
 */
public class AuthProviderImpl implements AuthProvider {
}
