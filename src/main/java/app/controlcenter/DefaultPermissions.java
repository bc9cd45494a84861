/*
 * Defines the control center's built-in permissions as ExtensionPermission constants, each made
 * from a fixed id string, and ALL as the set of them. ADMIN and DEFAULT are the very same object
 * as FULL_ACCESS, not separate permissions. The class only holds constants and cannot be
 * instantiated.
 */
package app.controlcenter;

import app.permission.ExtensionPermission;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;

/**
 * The built-in control center permissions. FULL_ACCESS grants every permission id; the roles that
 * a login gets when no extension sets permissions (ADMIN for extension logins, DEFAULT for the
 * configured users) are full access.
 */
public final class DefaultPermissions {

    /**
     * Every role alias below points at this one object, so a login with either role holds exactly
     * this permission.
     */
    public static final @NotNull ExtensionPermission FULL_ACCESS = new ExtensionPermission("full-access");
    /**
     * Ids starting with "view-" form the first group; each constant is identified only by its id
     * string.
     */
    public static final @NotNull ExtensionPermission VIEW_CLIENTS = new ExtensionPermission("view-clients");
    public static final @NotNull ExtensionPermission VIEW_CLIENT_DETAILS = new ExtensionPermission("view-client-details");
    public static final @NotNull ExtensionPermission VIEW_RETAINED_MESSAGES = new ExtensionPermission("view-retained-messages");
    public static final @NotNull ExtensionPermission VIEW_SUBSCRIPTIONS = new ExtensionPermission("view-subscriptions");
    public static final @NotNull ExtensionPermission VIEW_SHARED_SUBSCRIPTIONS = new ExtensionPermission("view-shared-subscriptions");
    public static final @NotNull ExtensionPermission VIEW_SESSIONS = new ExtensionPermission("view-sessions");
    public static final @NotNull ExtensionPermission VIEW_TOPICS = new ExtensionPermission("view-topics");
    public static final @NotNull ExtensionPermission VIEW_LICENSE = new ExtensionPermission("view-license");
    public static final @NotNull ExtensionPermission VIEW_BACKUP = new ExtensionPermission("view-backup");
    public static final @NotNull ExtensionPermission VIEW_DROPPED_MESSAGES = new ExtensionPermission("view-dropped-messages");
    public static final @NotNull ExtensionPermission VIEW_TRACE_RECORDINGS = new ExtensionPermission("view-trace-recordings");
    /**
     * Ids starting with "data-" form the second group, listed after the view ids here and in ALL.
     */
    public static final @NotNull ExtensionPermission DATA_CLIENT_ID = new ExtensionPermission("data-client-id");
    public static final @NotNull ExtensionPermission DATA_IP = new ExtensionPermission("data-ip");
    public static final @NotNull ExtensionPermission DATA_USERNAME = new ExtensionPermission("data-username");
    public static final @NotNull ExtensionPermission DATA_PASSWORD = new ExtensionPermission("data-password");
    public static final @NotNull ExtensionPermission DATA_WILL = new ExtensionPermission("data-will");
    public static final @NotNull ExtensionPermission DATA_USER_PROPERTIES = new ExtensionPermission("data-user-properties");
    public static final @NotNull ExtensionPermission DATA_TOPIC = new ExtensionPermission("data-topic");
    public static final @NotNull ExtensionPermission DATA_PAYLOAD = new ExtensionPermission("data-payload");
    public static final @NotNull ExtensionPermission DATA_SUBSCRIPTIONS = new ExtensionPermission("data-subscriptions");
    public static final @NotNull ExtensionPermission DATA_METRICS = new ExtensionPermission("data-metrics");
    public static final @NotNull ExtensionPermission DATA_STATISTICS = new ExtensionPermission("data-statistics");
    public static final @NotNull ExtensionPermission DATA_EXPORT = new ExtensionPermission("data-export");

    /**
     * Both aliases are the FULL_ACCESS instance itself, so checks by equality or identity treat
     * ADMIN, DEFAULT and FULL_ACCESS alike. Giving a role narrower rights means pointing it at
     * another constant.
     */
    public static final @NotNull ExtensionPermission ADMIN = FULL_ACCESS;
    public static final @NotNull ExtensionPermission DEFAULT = FULL_ACCESS;

    /**
     * Lists all 24 constants in declaration order, which ImmutableSet keeps. ADMIN and DEFAULT are
     * left out because they are FULL_ACCESS. A new constant is only part of ALL once it is added
     * here too.
     */
    public static final @NotNull ImmutableSet<ControlCenterPermission> ALL = ImmutableSet.of(
            FULL_ACCESS,
            VIEW_CLIENTS,
            VIEW_CLIENT_DETAILS,
            VIEW_RETAINED_MESSAGES,
            VIEW_SUBSCRIPTIONS,
            VIEW_SHARED_SUBSCRIPTIONS,
            VIEW_SESSIONS,
            VIEW_TOPICS,
            VIEW_LICENSE,
            VIEW_BACKUP,
            VIEW_DROPPED_MESSAGES,
            VIEW_TRACE_RECORDINGS,
            DATA_CLIENT_ID,
            DATA_IP,
            DATA_USERNAME,
            DATA_PASSWORD,
            DATA_WILL,
            DATA_USER_PROPERTIES,
            DATA_TOPIC,
            DATA_PAYLOAD,
            DATA_SUBSCRIPTIONS,
            DATA_METRICS,
            DATA_STATISTICS,
            DATA_EXPORT);

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private DefaultPermissions() {
    }
}
