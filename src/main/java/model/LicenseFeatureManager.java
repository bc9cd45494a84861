/*
 * Turns the current license into on/off feature flags that other code reads through the
 * ChartSettingsProvider getters. After injection, init applies the LicenseManager's current
 * license and subscribes to its changes. Each change re-runs applyLicense and then calls every
 * registered ToggleListener. The rule depends on the license type: trials enable a fixed subset,
 * connection-limited licenses enable everything, and CPU-limited licenses enable everything for
 * the Enterprise edition, otherwise one flag per unlocked feature hash.
 */
package model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.license3.LicenseManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LicenseFeatureManager implements ChartSettingsProvider {

    @NotNull
    private final LicenseManager licenseHolder;

    /**
     * Each flag is its own AtomicBoolean, so a read on any thread sees the latest write to that
     * flag, though the flags are not updated as one unit. All flags stay false until init runs.
     */
    @NotNull
    private final AtomicBoolean ocspStapling = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean clusterSsl = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean controlCenterAnalysis = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean controlCenterPermissions = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean traceRecordings = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean proxyProtocol = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean nativeSsl = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean connectOverloadProtection = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean handshakeOverloadProtection = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean controlCenterAuditLog = new AtomicBoolean(false);
    @NotNull
    private final AtomicBoolean unlimited = new AtomicBoolean(false);
    /**
     * Copy-on-write, so listeners can be added while a notification loop runs; a listener added
     * during a loop is not called in that loop.
     */
    @NotNull
    private final List<ToggleListener> listeners = new CopyOnWriteArrayList<>();

    @Inject
    public LicenseFeatureManager(@NotNull final LicenseManager licenseHolder) {
        this.licenseHolder = licenseHolder;
    }

    /**
     * Runs once after construction. The initial license is applied without notifying
     * ToggleListeners; they are called only for later changes.
     */
    @PostConstruct
    public void init() {

        applyLicense(licenseHolder.getLicense());

        // re-evaluate the flags on every license change and notify the listeners
        licenseHolder.addListener((old, current) -> {
            // Flags are updated before any listener runs, so afterToggle sees the new values.
            applyLicense((License) current);
            listeners.forEach(ToggleListener::afterToggle);
        });
    }

    @Override
    public boolean isOcspStapling() {
        return ocspStapling.get();
    }

    @Override
    public boolean isClusterSsl() {
        return clusterSsl.get();
    }

    @Override
    public boolean isControlCenterAnalysis() {
        return controlCenterAnalysis.get();
    }

    @Override
    public boolean isControlCenterPermissions() {
        return controlCenterPermissions.get();
    }

    @Override
    public boolean isTraceRecordings() {
        return traceRecordings.get();
    }

    @Override
    public boolean isProxyProtocol() {
        return proxyProtocol.get();
    }

    @Override
    public boolean isNativeSsl() {
        return nativeSsl.get();
    }

    @Override
    public boolean isConnectOverloadProtection() {
        return connectOverloadProtection.get();
    }

    @Override
    public boolean isHandshakeOverloadProtection() {
        return handshakeOverloadProtection.get();
    }

    @Override
    public boolean isControlCenterAuditLog() {
        return controlCenterAuditLog.get();
    }

    @Override
    public boolean isUnlimited() {
        return unlimited.get();
    }

    @Override
    public void addListener(@NotNull final ToggleListener listener) {
        // Registering triggers no call; a listener hears only of license changes that come
        // afterwards.
        listeners.add(listener);
    }

    private void applyLicense(@NotNull final License license) {

        // Types not listed here, such as EXTENSION, fall to default and leave every flag as it
        // was, though listeners are still notified.
        switch (license.getType()) {
            case TRIAL:
                applyTrial();
                break;
            case CONNECTION_LIMITED:
                applyConnectionLimited();
                break;
            case CPU_LIMITED:
                // asEnterpriseLicense throws IllegalStateException if a CPU_LIMITED license isn't
                // a CpuLicense.
                applyEnterpriseLicense(license.asEnterpriseLicense());
                break;
            default:
                break;
        }
    }

    private void applyTrial() {
        // Clears all flags first, so nothing left on by a previous license survives. It then
        // enables six of them: unlimited, control center analysis and permissions, trace
        // recordings, proxy protocol and the audit log.
        setAll(false);
        unlimited.set(true);
        controlCenterAnalysis.set(true);
        controlCenterPermissions.set(true);
        traceRecordings.set(true);
        proxyProtocol.set(true);
        controlCenterAuditLog.set(true);
    }

    private void applyConnectionLimited() {
        setAll(true);
    }

    private void applyEnterpriseLicense(@NotNull final CpuLicense license) {

        // Exact, case-sensitive match on the display name. Any other edition string, including
        // null, takes the per-feature branch.
        if (LicenseEdition.ENTERPRISE.getDisplayName().equals(license.asEnterpriseLicense().getEdition())) {
            setAll(true);
        } else {

            if (license.asEnterpriseLicense().isClusteringEnabled()) {
                unlimited.set(true);
            }

            // Each of the ten feature flags is overwritten, to true or false, from the license's
            // unlocked hashes. Example: if the unlocked set holds only CLUSTER_SSL's hash,
            // clusterSsl becomes true and the other nine become false.
            applyFeature(license, LicenseFeature.OCSP_STAPLING, ocspStapling);
            applyFeature(license, LicenseFeature.CLUSTER_SSL, clusterSsl);
            applyFeature(license, LicenseFeature.CONTROL_CENTER_ANALYSIS, controlCenterAnalysis);
            applyFeature(license, LicenseFeature.CONTROL_CENTER_PERMISSIONS, controlCenterPermissions);
            applyFeature(license, LicenseFeature.TRACE_RECORDINGS, traceRecordings);
            applyFeature(license, LicenseFeature.PROXY_PROTOCOL, proxyProtocol);
            applyFeature(license, LicenseFeature.NATIVE_SSL, nativeSsl);
            applyFeature(license, LicenseFeature.CONNECT_OVERLOAD_PROTECTION, connectOverloadProtection);
            applyFeature(license, LicenseFeature.HANDSHAKE_OVERLOAD_PROTECTION, handshakeOverloadProtection);
            applyFeature(license, LicenseFeature.CONTROL_CENTER_AUDIT_LOG, controlCenterAuditLog);
        }
    }

    private static void applyFeature(
            @NotNull final CpuLicense license, @NotNull final LicenseFeature feature,
            @NotNull final AtomicBoolean flag) {
        // A feature whose hash is absent from the set clears its flag instead of leaving the old
        // value.
        flag.set(license.asEnterpriseLicense().getUnlockedFeatures().contains(feature.getHash()));
    }

    /**
     * Covers all eleven flags. A new flag must be added here as well, or it keeps its old value
     * when a trial or full license is applied.
     */
    private void setAll(final boolean enabled) {
        unlimited.set(enabled);
        ocspStapling.set(enabled);
        clusterSsl.set(enabled);
        controlCenterAnalysis.set(enabled);
        controlCenterPermissions.set(enabled);
        traceRecordings.set(enabled);
        proxyProtocol.set(enabled);
        nativeSsl.set(enabled);
        connectOverloadProtection.set(enabled);
        handshakeOverloadProtection.set(enabled);
        controlCenterAuditLog.set(enabled);
    }

    /**
     * Takes no arguments, so implementations re-read whichever getters they need.
     */
    public interface ToggleListener {
        void afterToggle();
    }
}
