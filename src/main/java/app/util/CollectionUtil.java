package app.util;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import license3.LicenseDetails;
import license3.LicenseType;

import model.LicenseMode;

import java.util.Map;

/**
 * Reads the license details that the cluster's nodes report, keyed by node id. A node's
 * connection limit is the number of CPUs it counts for; a CPU license carries its limit as
 * cpuFrom and its hard limit as cpuTo.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * The CPUs counted for every node except the given one.
     */
    public static int getNodeConnections(final @NotNull Map<String, LicenseDetails> licenses, final @NotNull String node) {
        int sum = 0;
        for (final Map.Entry<String, LicenseDetails> entry : licenses.entrySet()) {
            if (!entry.getKey().equals(node)) {
                sum += entry.getValue().getConnectionLimit();
            }
        }
        return sum;
    }

    /**
     * The CPUs counted for all nodes.
     */
    public static int getCpuCount(final @NotNull Map<String, LicenseDetails> licenses) {
        int sum = 0;
        for (final LicenseDetails details : licenses.values()) {
            sum += details.getConnectionLimit();
        }
        return sum;
    }

    /**
     * The CPU limit of the CPU licenses in the cluster (the highest one), 0 without any.
     */
    public static int getTotalConnections(final @NotNull Map<String, LicenseDetails> licenses) {
        int limit = 0;
        for (final LicenseDetails details : licenses.values()) {
            if (details.getLicenseType() == LicenseType.CPU && details.getCpuFrom() != null) {
                limit = Math.max(limit, details.getCpuFrom());
            }
        }
        return limit;
    }

    /**
     * The hard CPU limit of the CPU licenses in the cluster (the highest one), 0 without any.
     */
    public static int getTotalLimit(final @NotNull Map<String, LicenseDetails> licenses) {
        int limit = 0;
        for (final LicenseDetails details : licenses.values()) {
            if (details.getLicenseType() == LicenseType.CPU && details.getCpuTo() != null) {
                limit = Math.max(limit, details.getCpuTo());
            }
        }
        return limit;
    }

    /**
     * Whether another node than the given one runs a single-node license of the given name.
     */
    public static boolean hasConflictingLicense(final @NotNull String licenseName,
                                                final @NotNull Map<String, LicenseDetails> licenses,
                                                final @NotNull String node) {
        for (final Map.Entry<String, LicenseDetails> entry : licenses.entrySet()) {
            final LicenseDetails details = entry.getValue();
            if (!entry.getKey().equals(node) && details.getLicenseType() == LicenseType.SINGLE
                    && licenseName.equals(details.getLicenseName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The kind of license that the nodes other than the given one run: TRIAL when there are none,
     * MIXED when they differ.
     */
    public static @NotNull LicenseMode getLicenseMode(final @NotNull Map<String, LicenseDetails> licenses, final @NotNull String node) {
        LicenseMode mode = null;
        for (final Map.Entry<String, LicenseDetails> entry : licenses.entrySet()) {
            if (entry.getKey().equals(node)) {
                continue;
            }
            final LicenseMode nodeMode = modeOf(entry.getValue().getLicenseType());
            if (mode == null) {
                mode = nodeMode;
            } else if (mode != nodeMode) {
                return LicenseMode.MIXED;
            }
        }
        return mode == null ? LicenseMode.TRIAL : mode;
    }

    /**
     * Whether the nodes run different kinds of license.
     */
    public static boolean shouldLogWarning(final @NotNull Map<String, LicenseDetails> licenses) {
        LicenseMode mode = null;
        for (final LicenseDetails details : licenses.values()) {
            final LicenseMode nodeMode = modeOf(details.getLicenseType());
            if (mode != null && mode != nodeMode) {
                return true;
            }
            mode = nodeMode;
        }
        return false;
    }

    private static @NotNull LicenseMode modeOf(final @NotNull LicenseType type) {
        switch (type) {
            case TRIAL:
                return LicenseMode.TRIAL;
            case CPU:
                return LicenseMode.CPU;
            default:
                return LicenseMode.CONNECTION;
        }
    }
}
