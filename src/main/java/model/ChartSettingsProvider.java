package model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The feature flags that the active license grants (see LicenseFeatureManager). The default
 * methods are the names under which the control center, the login and the audit log read the
 * same flags.
 */
public interface ChartSettingsProvider {

    boolean isOcspStapling();

    boolean isClusterSsl();

    boolean isControlCenterAnalysis();

    boolean isControlCenterPermissions();

    boolean isTraceRecordings();

    boolean isProxyProtocol();

    boolean isNativeSsl();

    boolean isConnectOverloadProtection();

    boolean isHandshakeOverloadProtection();

    boolean isControlCenterAuditLog();

    boolean isUnlimited();

    void addListener(@NotNull LicenseFeatureManager.ToggleListener listener);

    default void addChangeListener(final @NotNull LicenseFeatureManager.ToggleListener listener) {
        addListener(listener);
    }

    default boolean isControlCenterAnalysisEnabled() {
        return isControlCenterAnalysis();
    }

    default boolean isTraceRecordingsEnabled() {
        return isTraceRecordings();
    }

    default boolean isCustomPermissionsEnabled() {
        return isControlCenterPermissions();
    }

    default boolean isPermissionControlEnabled() {
        return isControlCenterPermissions();
    }

    default boolean isAuditLogLicensed() {
        return isControlCenterAuditLog();
    }

    /**
     * Whether the dashboard's attention log offers its search, an analysis feature.
     */
    default boolean getSettings() {
        return isControlCenterAnalysis();
    }
}
