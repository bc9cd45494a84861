/*
 * Holds a connection-limited license: the common License fields plus site, internet, grace-period,
 * connection-limit, warning-threshold and support-end values. The nested builder collects these
 * through chained setters. Its build method checks that the required ones are set and always
 * stamps the type as CONNECTION_LIMITED. equals and hashCode extend the superclass versions with
 * the six extra fields, so two licenses match only when super.equals passes and all six agree.
 */
package model;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.metrics.LicenseType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

/**
 * Model of a connection limited license
 */
public class ConnectionLicense extends License {

    /**
     * All six subclass fields are final and set once by the constructor; none has a setter.
     */
    private final boolean siteLicense;
    private final boolean internetConnectionRequired;
    /**
     * Stored without a range check; this class reads it only in the getter, equals and hashCode.
     */
    private final int gracePeriod;
    /**
     * totalConnections and warnThreshold are plain longs here; the builder holds them boxed so
     * that it can tell an unset value from zero.
     */
    private final long totalConnections;
    private final long warnThreshold;
    /**
     * Null when built without setSupportedUntil; the parser in this program always sets it, either
     * to the parsed value or to the current time.
     */
    private final @Nullable LocalDateTime supportedUntil;

    /**
     * Public, so callers can skip the builder and its null checks and can pass any LicenseType,
     * while build always passes CONNECTION_LIMITED.
     */
    public ConnectionLicense(final @NotNull String id,
                             final @NotNull LocalDateTime creationDate,
                             final @NotNull String extensionId,
                             final @Nullable String licenseeCompany,
                             final @Nullable String licenseeContact,
                             final @Nullable String licenseeEmail,
                             final @NotNull String vendorCompany,
                             final @NotNull String vendorContact,
                             final @NotNull String vendorEmail,
                             final @NotNull String vendorWebsite,
                             final @NotNull LocalDateTime validityStart,
                             final @NotNull LocalDateTime validityEnd,
                             final @NotNull LicenseType type,
                             final boolean siteLicense,
                             final boolean internetConnectionRequired,
                             final int gracePeriod,
                             final long totalConnections,
                             final long warnThreshold,
                             final @Nullable LocalDateTime supportedUntil) {

        super(id,
                creationDate,
                extensionId,
                licenseeCompany,
                licenseeContact,
                licenseeEmail,
                vendorCompany,
                vendorContact,
                vendorEmail,
                vendorWebsite,
                validityStart,
                validityEnd,
                type);
        this.siteLicense = siteLicense;
        this.internetConnectionRequired = internetConnectionRequired;
        this.gracePeriod = gracePeriod;
        this.totalConnections = totalConnections;
        this.warnThreshold = warnThreshold;
        this.supportedUntil = supportedUntil;
    }

    public boolean isSiteLicense() {
        return siteLicense;
    }

    public boolean isInternetConnectionRequired() {
        return internetConnectionRequired;
    }

    public int getGracePeriod() {
        return gracePeriod;
    }

    public long getTotalConnections() {
        return totalConnections;
    }

    public long getWarnThreshold() {
        return warnThreshold;
    }

    public @Nullable LocalDateTime getSupportedUntil() {
        return supportedUntil;
    }

    @Override
    public boolean equals(final @Nullable Object o) {

        if (this == o) return true;

        // Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
        // ConnectionLicense and equality stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        // Superclass fields are compared before the cast and the subclass fields; a mismatch there
        // returns false early.
        if (!super.equals(o)) return false;

        final ConnectionLicense that = (ConnectionLicense) o;

        if (siteLicense != that.siteLicense) return false;
        if (internetConnectionRequired != that.internetConnectionRequired) return false;
        if (gracePeriod != that.gracePeriod) return false;
        if (totalConnections != that.totalConnections) return false;
        if (warnThreshold != that.warnThreshold) return false;
        // Objects.equals treats two null support dates as equal, and a null against a date as
        // unequal.
        return Objects.equals(supportedUntil, that.supportedUntil);
    }

    @Override
    public int hashCode() {

        // Starting from the superclass hash keeps the rule that objects equal under equals, which
        // also requires super.equals, share a hash code.
        int result = super.hashCode();
        // Each step multiplies by 31 before adding, so field order matters: swapping the
        // siteLicense and internetConnectionRequired values changes the hash.
        result = 31 * result + (siteLicense ? 1 : 0);
        result = 31 * result + (internetConnectionRequired ? 1 : 0);
        result = 31 * result + gracePeriod;
        // Folds the upper 32 bits into the lower ones as Long.hashCode does; for example 1L << 32
        // becomes 0x100000001 and casts to 1, where a plain cast would give 0.
        result = 31 * result + (int) (totalConnections ^ (totalConnections >>> 32));
        result = 31 * result + (int) (warnThreshold ^ (warnThreshold >>> 32));
        // Objects.hashCode yields 0 for a null support date, matching how equals handles null.
        result = 31 * result + Objects.hashCode(supportedUntil);
        return result;
    }

    /**
     * Mutable collector for the constructor arguments; every setter stores its value and returns
     * this so calls chain, and nothing is validated until build.
     */
    public static final class ConnectionLicenseBuilder implements Serializable {
        private @Nullable String id = null;
        private @Nullable LocalDateTime creationDate;
        private @Nullable String extensionId;
        private @Nullable String licenseeCompany;
        private @Nullable String licenseeContact;
        private @Nullable String licenseeEmail;
        private @Nullable String vendorCompany;
        private @Nullable String vendorContact;
        private @Nullable String vendorEmail;
        private @Nullable String vendorWebsite;
        private @Nullable LocalDateTime validityStart;
        private @Nullable LocalDateTime validityEnd;
        /**
         * These three are boxed but start at false, false and 0, so build never needs to check
         * them and unset values fall back to these defaults.
         */
        private @NotNull Boolean siteLicense = false;
        private @NotNull Boolean internetConnectionRequired = false;
        private @NotNull Integer gracePeriod = 0;
        /**
         * These two start null so that build can tell a missing limit from an explicit 0; both are
         * required.
         */
        private @Nullable Long totalConnections;
        private @Nullable Long warnThreshold;
        /**
         * Optional; passed to the constructor as null if never set.
         */
        private @Nullable LocalDateTime supportedUntil;

        /**
         * Setters overwrite any earlier value, so the last call for a field wins.
         */
        public @NotNull ConnectionLicenseBuilder setId(final @NotNull String id) {

            this.id = id;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setCreationDate(final @NotNull LocalDateTime creationDate) {

            this.creationDate = creationDate;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setExtensionId(final @NotNull String extensionId) {

            this.extensionId = extensionId;
            return this;
        }

        /**
         * The three licensee values are not checked in build and may reach the license as null.
         */
        public @NotNull ConnectionLicenseBuilder setLicenseeCompany(final @NotNull String licenseeCompany) {

            this.licenseeCompany = licenseeCompany;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setLicenseeContact(final @NotNull String licenseeContact) {

            this.licenseeContact = licenseeContact;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setLicenseeEmail(final @NotNull String licenseeEmail) {

            this.licenseeEmail = licenseeEmail;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setVendorCompany(final @NotNull String vendorCompany) {

            this.vendorCompany = vendorCompany;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setVendorContact(final @NotNull String vendorContact) {

            this.vendorContact = vendorContact;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setVendorEmail(final @NotNull String vendorEmail) {

            this.vendorEmail = vendorEmail;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setVendorWebsite(final @NotNull String vendorWebsite) {

            this.vendorWebsite = vendorWebsite;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setValidityStart(final @NotNull LocalDateTime validityStart) {

            this.validityStart = validityStart;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setValidityEnd(final @NotNull LocalDateTime validityEnd) {

            this.validityEnd = validityEnd;
            return this;
        }

        /**
         * The primitive argument is autoboxed into the Boolean field, so it can never become null
         * through this setter.
         */
        public @NotNull ConnectionLicenseBuilder setSiteLicense(final boolean siteLicense) {

            this.siteLicense = siteLicense;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setInternetConnectionRequired(final boolean internetConnectionRequired) {

            this.internetConnectionRequired = internetConnectionRequired;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setGracePeriod(final int gracePeriod) {

            this.gracePeriod = gracePeriod;
            return this;
        }

        /**
         * Any long is accepted, including 0 and negatives; build only checks that a value was set.
         */
        public @NotNull ConnectionLicenseBuilder setTotalConnections(final long totalConnections) {

            this.totalConnections = totalConnections;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setWarnThreshold(final long warnThreshold) {

            this.warnThreshold = warnThreshold;
            return this;
        }

        public @NotNull ConnectionLicenseBuilder setSupportedUntil(final @NotNull LocalDateTime supportedUntil) {

            this.supportedUntil = supportedUntil;
            return this;
        }

        /**
         * Each Guava checkNotNull throws NullPointerException with the same message, so the
         * message does not reveal which field was missing; the first unset field in this order is
         * the one that fails.
         */
        public ConnectionLicense build() {

            Preconditions.checkNotNull(id, "information incomplete");
            Preconditions.checkNotNull(creationDate, "information incomplete");
            Preconditions.checkNotNull(vendorCompany, "information incomplete");
            Preconditions.checkNotNull(vendorContact, "information incomplete");
            Preconditions.checkNotNull(vendorEmail, "information incomplete");
            Preconditions.checkNotNull(vendorWebsite, "information incomplete");
            Preconditions.checkNotNull(validityStart, "information incomplete");
            Preconditions.checkNotNull(validityEnd, "information incomplete");
            Preconditions.checkNotNull(totalConnections, "information incomplete");
            Preconditions.checkNotNull(warnThreshold, "information incomplete");
            Preconditions.checkNotNull(extensionId, "information incomplete");

            // The type is fixed to CONNECTION_LIMITED here. The boxed limits unbox safely because
            // they were checked above, and the three defaulted fields are never null.
            return new ConnectionLicense(
                    id,
                    creationDate,
                    extensionId,
                    licenseeCompany,
                    licenseeContact,
                    licenseeEmail,
                    vendorCompany,
                    vendorContact,
                    vendorEmail,
                    vendorWebsite,
                    validityStart,
                    validityEnd,
                    LicenseType.CONNECTION_LIMITED,
                    siteLicense,
                    internetConnectionRequired,
                    gracePeriod, totalConnections,
                    warnThreshold, supportedUntil);
        }
    }
}
