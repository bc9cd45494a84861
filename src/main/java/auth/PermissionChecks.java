/*
 * Static yes/no checks that map control-center views and data fields to permission ids, each asked
 * of ControlCenterService for one username. A view check combines the view's own permission with
 * every data permission it needs for what it shows, and the data checks each ask for a single
 * permission. Because && stops at the first false operand, a check stops querying at the first
 * missing permission. canSeeTopicAndPayload() is reused by the subscription views.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.controlcenter.ControlCenterService;
import app.controlcenter.DefaultPermissions;

public class PermissionChecks {

    /**
     * This needs both the clients view permission and access to client ids.
     */
    public static boolean canViewClients(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_CLIENTS.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_CLIENT_ID.getId());
    }

    /**
     * This needs both the retained-messages view permission and access to topics.
     */
    public static boolean canViewRetainedMessages(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_RETAINED_MESSAGES.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_TOPIC.getId());
    }

    /**
     * This needs the subscriptions view permission plus both topic and payload access.
     */
    public static boolean canViewSubscriptions(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_SUBSCRIPTIONS.getId()) &&
                PermissionChecks.canSeeTopicAndPayload(permissionService, username);
    }

    /**
     * Only the view permission is checked, because the view needs no data permission.
     */
    public static boolean canViewLicense(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_LICENSE.getId());
    }

    /**
     * This needs the view permission and nine data permissions. The password permission is waived
     * whenever permissionService.isEnabled() returns true. For example, a user lacking only
     * DATA_PASSWORD passes when isEnabled() is true and fails when it is false.
     */
    public static boolean canViewClientDetails(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_CLIENT_DETAILS.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_CLIENT_ID.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_IP.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_USERNAME.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_WILL.getId()) &&
                (permissionService.hasPermission(username, DefaultPermissions.DATA_PASSWORD.getId()) ||
                permissionService.isEnabled()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_USER_PROPERTIES.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_TOPIC.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_PAYLOAD.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_SUBSCRIPTIONS.getId());
    }

    /**
     * This needs the dropped-messages view permission and access to client ids.
     */
    public static boolean canViewDroppedMessages(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_DROPPED_MESSAGES.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_CLIENT_ID.getId());
    }

    /**
     * This needs the trace view permission plus client id, topic, payload and username access.
     * Client ip and will data are not required.
     */
    public static boolean canViewTraceRecordings(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_TRACE_RECORDINGS.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_CLIENT_ID.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_TOPIC.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_PAYLOAD.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_USERNAME.getId());
    }

    /**
     * This needs the sessions view permission and access to client ids.
     */
    public static boolean canViewSessions(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_SESSIONS.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_CLIENT_ID.getId());
    }

    /**
     * As with the license view, no data permission is required.
     */
    public static boolean canViewBackup(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_BACKUP.getId());
    }

    /**
     * Same rule as canViewSubscriptions(), but with the shared-subscriptions view permission.
     */
    public static boolean canViewSharedSubscriptions(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_SHARED_SUBSCRIPTIONS.getId()) &&
                PermissionChecks.canSeeTopicAndPayload(permissionService, username);
    }

    /**
     * This needs the topics view permission and access to topics.
     */
    public static boolean canViewTopics(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.VIEW_TOPICS.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_TOPIC.getId());
    }

    /**
     * This and the checks that follow, up to canExport(), each ask for exactly one data
     * permission.
     */
    public static boolean canSeeClientId(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_CLIENT_ID.getId());
    }

    public static boolean canSeeIp(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_IP.getId());
    }

    public static boolean canSeeUsername(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_USERNAME.getId());
    }

    public static boolean canSeeWill(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_WILL.getId());
    }

    public static boolean canSeePassword(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_PASSWORD.getId());
    }

    public static boolean canSeeUserProperties(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_USER_PROPERTIES.getId());
    }

    public static boolean canSeeStatistics(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_STATISTICS.getId());
    }

    public static boolean canSeeTopic(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_TOPIC.getId());
    }

    public static boolean canSeePayload(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_PAYLOAD.getId());
    }

    /**
     * Both permissions are required; holding only one of them returns false.
     */
    public static boolean canSeeTopicAndPayload(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_TOPIC.getId()) &&
                permissionService.hasPermission(username, DefaultPermissions.DATA_PAYLOAD.getId());
    }

    public static boolean canSeeSubscriptionData(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_SUBSCRIPTIONS.getId());
    }

    public static boolean canSeeMetrics(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_METRICS.getId());
    }

    public static boolean canExport(@NotNull final ControlCenterService permissionService, @NotNull final String username) {
        return permissionService.hasPermission(username, DefaultPermissions.DATA_EXPORT.getId());
    }

    /**
     * The permission id is passed through unchanged, for checks that have no dedicated method
     * here.
     */
    public static boolean hasPermission(@NotNull final ControlCenterService permissionService, @NotNull final String username, @NotNull final String permission) {
        return permissionService.hasPermission(username, permission);
    }
}
