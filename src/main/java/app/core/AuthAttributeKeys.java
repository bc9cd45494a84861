/*
 * Holds the string keys under which authentication details (user name, session id, enhanced-auth
 * completion, post-authentication flag and permissions) are stored and looked up as attributes.
 */
package app.core;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class AuthAttributeKeys {
    @NotNull public static final String USERNAME_KEY = "username";
    @NotNull public static final String SESSION_ID_KEY = "session-id";
    @NotNull public static final String ENHANCED_AUTH_COMPLETE_KEY = "enhanced-auth-complete";
    @NotNull public static final String AFTER_AUTHENTICATION_INVOKED_KEY = "after-authentication-invoked";
    @NotNull public static final String PERMISSIONS_KEY = "permissions";
}
