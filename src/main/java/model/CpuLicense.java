/*
 * Holds a CPU-limited license: the common License fields plus edition, evaluation flag, two grace
 * periods, soft and hard CPU counts, connection limits, a clustering flag and a set of unlocked
 * feature names. The constructor is private, so instances come from the nested builder. Its build
 * method requires every String, both dates and the feature set, and always stamps the type as
 * CPU_LIMITED. isExpired overrides the superclass test: it pushes the end time forward by the
 * grace period in hours and compares calendar dates with today.
 */
package model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.metrics.LicenseType;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

public class CpuLicense extends License {

    /**
     * All fields are final and fixed at construction; the class has no setters.
     */
    private final boolean evaluation;
    /**
     * Read by isExpired as a number of hours added to the end time.
     */
    private final int gracePeriod;
    /**
     * Stored and returned as given; no other method in this class uses it.
     */
    private final int shutdownGracePeriod;
    /**
     * cpus and cpusHard are stored independently, each defaulting to 0 in the builder when not
     * set.
     */
    private final int cpus;
    private final int cpusHard;
    private final @NotNull String edition;
    /**
     * These two limits stay at the builder default of -1 when the parser finds no matching
     * property.
     */
    private final long totalConnections;
    private final long warnThreshold;
    /**
     * Defaults to true in the builder, so a license without the clustering property reports
     * clustering as enabled.
     */
    private final boolean clusteringEnabled;
    /**
     * An ImmutableSet, so the set handed out by getUnlockedFeatures cannot be modified by callers.
     */
    private final @NotNull ImmutableSet<String> unlockedFeatures;


    /**
     * Private, so the nested builder is the only code path that creates an instance.
     */
    private CpuLicense(final @NotNull String id,
                       final @NotNull LocalDateTime creationDate,
                       final @NotNull String extensionId,
                       final @NotNull String licenseeCompany,
                       final @NotNull String licenseeContact,
                       final @NotNull String licenseeEmail,
                       final @NotNull String vendorCompany,
                       final @NotNull String vendorContact,
                       final @NotNull String vendorEmail,
                       final @NotNull String vendorWebsite,
                       final @NotNull LocalDateTime validityStart,
                       final @NotNull LocalDateTime validityEnd,
                       final @NotNull LicenseType type,
                       final @NotNull String edition,
                       final boolean evaluation,
                       final int gracePeriod,
                       final int shutdownGracePeriod,
                       final int cpus,
                       final int cpusHard,
                       final long totalConnections,
                       final long warnThreshold,
                       final boolean clusteringEnabled,
                       final @NotNull ImmutableSet<String> unlockedFeatures) {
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

        this.edition = edition;
        this.evaluation = evaluation;
        this.gracePeriod = gracePeriod;
        this.shutdownGracePeriod = shutdownGracePeriod;
        this.cpus = cpus;
        this.cpusHard = cpusHard;
        this.totalConnections = totalConnections;
        this.warnThreshold = warnThreshold;
        this.clusteringEnabled = clusteringEnabled;
        this.unlockedFeatures = unlockedFeatures;
    }

    @Override
    public boolean isExpired() {

        // Adds gracePeriod hours to the end, then compares dates only, so expiry starts on the day
        // after the shifted end. For example, an end on day D at 23:59:59.999 with grace 1 shifts
        // to D+1 at 00:59, so the license counts as expired from D+2; with grace 0 it is expired
        // from D+1.
        return LocalDate.now().isAfter(getEnd().plusHours(gracePeriod).toLocalDate());
    }

    public boolean isValid() {
        return !isExpired() && LocalDate.now().isAfter(getEnd().toLocalDate());
    }

    public @NotNull String getEdition() {
        return edition;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public int getGracePeriod() {
        return gracePeriod;
    }

    public int getCpus() {
        return cpus;
    }

    public int getCpusHard() {
        return cpusHard;
    }

    /**
     * Returns the ImmutableSet itself, typed as Set; callers get no copy but also cannot change
     * it.
     */
    public @NotNull Set<String> getUnlockedFeatures() {
        return unlockedFeatures;
    }

    public int getShutdownGracePeriod() {
        return shutdownGracePeriod;
    }

    public long getTotalConnections() {
        return totalConnections;
    }

    public long getWarnThreshold() {
        return warnThreshold;
    }

    public boolean isClusteringEnabled() {
        return clusteringEnabled;
    }

    /**
     * Collects values through chained setters. Primitives start at the Java defaults of false and
     * 0, apart from the two connection limits at -1 and clustering at true.
     */
    public static final class CpuLicenseBuilder implements Serializable {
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
        private @Nullable String edition;
        private boolean evaluation;
        private int gracePeriod;
        private int shutdownGracePeriod;
        private int cpus;
        private int cpusHard;
        /**
         * -1 reaches the license whenever the setter is never called; the parser calls it only
         * when the matching property is present.
         */
        private long totalConnections = -1;
        private long warnThreshold = -1;
        private boolean clusteringEnabled = true;
        /**
         * Must be set before build; the parser passes an empty set when the property value is
         * blank.
         */
        private @Nullable ImmutableSet<String> unlockedFeatures;

        /**
         * Each setter stores its argument and returns this; a repeated call replaces the earlier
         * value.
         */
        public @NotNull CpuLicenseBuilder setId(final @NotNull String id) {

            this.id = id;
            return this;
        }

        public @NotNull CpuLicenseBuilder setCreationDate(final @NotNull LocalDateTime creationDate) {

            this.creationDate = creationDate;
            return this;
        }

        public @NotNull CpuLicenseBuilder setExtensionId(final @NotNull String extensionId) {

            this.extensionId = extensionId;
            return this;
        }

        public @NotNull CpuLicenseBuilder setLicenseeCompany(final @NotNull String licenseeCompany) {

            this.licenseeCompany = licenseeCompany;
            return this;
        }

        public @NotNull CpuLicenseBuilder setLicenseeContact(final @NotNull String licenseeContact) {

            this.licenseeContact = licenseeContact;
            return this;
        }

        public @NotNull CpuLicenseBuilder setLicenseeEmail(final @NotNull String licenseeEmail) {

            this.licenseeEmail = licenseeEmail;
            return this;
        }

        public @NotNull CpuLicenseBuilder setVendorCompany(final @NotNull String vendorCompany) {

            this.vendorCompany = vendorCompany;
            return this;
        }

        public @NotNull CpuLicenseBuilder setVendorContact(final @NotNull String vendorContact) {

            this.vendorContact = vendorContact;
            return this;
        }

        public @NotNull CpuLicenseBuilder setVendorEmail(final @NotNull String vendorEmail) {

            this.vendorEmail = vendorEmail;
            return this;
        }

        public @NotNull CpuLicenseBuilder setVendorWebsite(final @NotNull String vendorWebsite) {

            this.vendorWebsite = vendorWebsite;
            return this;
        }

        public @NotNull CpuLicenseBuilder setValidityStart(final @NotNull LocalDateTime validityStart) {

            this.validityStart = validityStart;
            return this;
        }

        public @NotNull CpuLicenseBuilder setValidityEnd(final @NotNull LocalDateTime validityEnd) {

            this.validityEnd = validityEnd;
            return this;
        }

        public @NotNull CpuLicenseBuilder setEdition(final @NotNull String edition) {

            this.edition = edition;
            return this;
        }

        public @NotNull CpuLicenseBuilder setEvaluation(final boolean evaluation) {

            this.evaluation = evaluation;
            return this;
        }

        /**
         * Interpreted as hours by isExpired; negative values are accepted and move expiry earlier.
         */
        public @NotNull CpuLicenseBuilder setGracePeriod(final int gracePeriod) {

            this.gracePeriod = gracePeriod;
            return this;
        }

        public @NotNull CpuLicenseBuilder setShutdownGracePeriod(final int shutdownGracePeriod) {

            this.shutdownGracePeriod = shutdownGracePeriod;
            return this;
        }

        public @NotNull CpuLicenseBuilder setCpus(final int cpus) {

            this.cpus = cpus;
            return this;
        }

        public @NotNull CpuLicenseBuilder setCpusHard(final int cpusHard) {

            this.cpusHard = cpusHard;
            return this;
        }

        /**
         * The set is stored by reference; because it is immutable, the caller cannot change it
         * afterwards.
         */
        public @NotNull CpuLicenseBuilder setUnlockedFeatures(final @NotNull ImmutableSet<String> unlockedFeatures) {

            this.unlockedFeatures = unlockedFeatures;
            return this;
        }

        public @NotNull CpuLicenseBuilder setTotalConnections(final long totalConnections) {

            this.totalConnections = totalConnections;
            return this;
        }

        public @NotNull CpuLicenseBuilder setWarnThreshold(final long warnThreshold) {

            this.warnThreshold = warnThreshold;
            return this;
        }

        public @NotNull CpuLicenseBuilder setClusteringEnabled(final boolean clusteringEnabled) {

            this.clusteringEnabled = clusteringEnabled;
            return this;
        }

        /**
         * Unlike the connection builder, this one also requires the three licensee values. Each
         * check throws NullPointerException with the same message, and the primitive fields need
         * no check.
         */
        public @NotNull CpuLicense build() {

            Preconditions.checkNotNull(id, "information incomplete");
            Preconditions.checkNotNull(creationDate, "information incomplete");
            Preconditions.checkNotNull(extensionId, "information incomplete");
            Preconditions.checkNotNull(licenseeCompany, "information incomplete");
            Preconditions.checkNotNull(licenseeContact, "information incomplete");
            Preconditions.checkNotNull(licenseeEmail, "information incomplete");
            Preconditions.checkNotNull(vendorCompany, "information incomplete");
            Preconditions.checkNotNull(vendorContact, "information incomplete");
            Preconditions.checkNotNull(vendorEmail, "information incomplete");
            Preconditions.checkNotNull(vendorWebsite, "information incomplete");
            Preconditions.checkNotNull(validityStart, "information incomplete");
            Preconditions.checkNotNull(validityEnd, "information incomplete");
            Preconditions.checkNotNull(edition, "information incomplete");
            Preconditions.checkNotNull(unlockedFeatures, "information incomplete");

            // The type passed here is always CPU_LIMITED.
            return new CpuLicense(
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
                    LicenseType.CPU_LIMITED,
                    edition,
                    evaluation,
                    gracePeriod,
                    shutdownGracePeriod,
                    cpus,
                    cpusHard,
                    totalConnections,
                    warnThreshold,
                    clusteringEnabled,
                    unlockedFeatures);
        }
    }
}
