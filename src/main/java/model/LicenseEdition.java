/*
 * Names two license editions; LicenseFeatureManager compares a CpuLicense's edition string exactly
 * against ENTERPRISE's display name.
 */
package model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public enum LicenseEdition {

    ENTERPRISE("Enterprise"),
    PROFESSIONAL("Professional");

    @NotNull
    private final String displayName;

    LicenseEdition(@NotNull final String displayName) {
        this.displayName = displayName;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }
}
