/*
 * Models a license that carries an opaque key and an immutable set of feature strings, always
 * typed as LicenseType.EXTENSION. Instances come only from the nested Builder. Callers set fields
 * through its chained with-methods in any order. Then build() checks that all fourteen values are
 * present and passes them to the private constructor, which hands the shared fields up to License.
 */
package model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.metrics.LicenseType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Set;

public class FeatureLicense extends License {

    @NotNull
    private final String key;
    @NotNull
    private final ImmutableSet<String> features;

    /**
     * Private, so the Builder is the only way to create one. The type passed up is always
     * EXTENSION, and nothing is checked here because build() has already rejected missing values.
     */
    private FeatureLicense(
            @NotNull final String key, @NotNull final String name, @NotNull final LocalDateTime createdAt,
            @NotNull final String title, @Nullable final String owner, @Nullable final String company,
            @Nullable final String contact, @NotNull final String vendor, @NotNull final String supplier,
            @NotNull final String licensee, @NotNull final String url, @NotNull final LocalDateTime start,
            @NotNull final LocalDateTime end, @NotNull final ImmutableSet<String> features) {

        super(name, createdAt, title, owner, company, contact, vendor, supplier, licensee, url, start, end,
                LicenseType.EXTENSION);
        this.key = key;
        this.features = features;
    }

    @NotNull
    public Set<String> getFeatures() {
        // Returns the builder's ImmutableSet itself, so a caller that tries to add or remove
        // through this Set gets UnsupportedOperationException instead of changing the license.
        return features;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    /**
     * Mutable and not synchronized. Each setter overwrites one field and returns this, so calls
     * chain and a later call for the same field wins. The builder keeps its values after build(),
     * so one builder can produce several licenses that share the same feature set.
     */
    public static class Builder implements Serializable {

        @Nullable
        private String key = null;
        @Nullable
        private String name = null;
        @Nullable
        private LocalDateTime createdAt;
        @Nullable
        private String title;
        @Nullable
        private String owner;
        @Nullable
        private String company;
        @Nullable
        private String contact;
        @Nullable
        private String vendor;
        @Nullable
        private String supplier;
        @Nullable
        private String licensee;
        @Nullable
        private String url;
        @Nullable
        private LocalDateTime start;
        @Nullable
        private LocalDateTime end;
        @Nullable
        private ImmutableSet<String> features;

        /**
         * No setter checks its argument; a null or missing value surfaces only when build() runs.
         */
        @NotNull
        public Builder withKey(@NotNull final String key) {
            this.key = key;
            return this;
        }

        @NotNull
        public Builder withName(@NotNull final String name) {
            this.name = name;
            return this;
        }

        @NotNull
        public Builder withCreatedAt(@NotNull final LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        @NotNull
        public Builder withTitle(@NotNull final String title) {
            this.title = title;
            return this;
        }

        @NotNull
        public Builder withOwner(@NotNull final String owner) {
            this.owner = owner;
            return this;
        }

        @NotNull
        public Builder withCompany(@NotNull final String company) {
            this.company = company;
            return this;
        }

        @NotNull
        public Builder withContact(@NotNull final String contact) {
            this.contact = contact;
            return this;
        }

        @NotNull
        public Builder withVendor(@NotNull final String vendor) {
            this.vendor = vendor;
            return this;
        }

        @NotNull
        public Builder withSupplier(@NotNull final String supplier) {
            this.supplier = supplier;
            return this;
        }

        @NotNull
        public Builder withLicensee(@NotNull final String licensee) {
            this.licensee = licensee;
            return this;
        }

        @NotNull
        public Builder withUrl(@NotNull final String url) {
            this.url = url;
            return this;
        }

        @NotNull
        public Builder withStart(@NotNull final LocalDateTime start) {
            this.start = start;
            return this;
        }

        @NotNull
        public Builder withEnd(@NotNull final LocalDateTime end) {
            this.end = end;
            return this;
        }

        @NotNull
        public Builder withFeatures(@NotNull final ImmutableSet<String> features) {
            this.features = features;
            return this;
        }

        /**
         * Checks the fields in declaration order and throws NullPointerException at the first one
         * that is unset. Every check uses the same message, so the exception doesn't say which
         * field is missing. Owner, company and contact are required here even though License
         * accepts null for them, so a built FeatureLicense always has them set. Example: a builder
         * given everything except withUrl passes the first ten checks and fails on url.
         */
        public FeatureLicense build() {

            Preconditions.checkNotNull(key, "information incomplete");
            Preconditions.checkNotNull(name, "information incomplete");
            Preconditions.checkNotNull(createdAt, "information incomplete");
            Preconditions.checkNotNull(title, "information incomplete");
            Preconditions.checkNotNull(owner, "information incomplete");
            Preconditions.checkNotNull(company, "information incomplete");
            Preconditions.checkNotNull(contact, "information incomplete");
            Preconditions.checkNotNull(vendor, "information incomplete");
            Preconditions.checkNotNull(supplier, "information incomplete");
            Preconditions.checkNotNull(licensee, "information incomplete");
            Preconditions.checkNotNull(url, "information incomplete");
            Preconditions.checkNotNull(start, "information incomplete");
            Preconditions.checkNotNull(end, "information incomplete");
            Preconditions.checkNotNull(features, "information incomplete");

            return new FeatureLicense(key, name, createdAt, title, owner, company, contact, vendor, supplier, licensee,
                    url, start, end, features);
        }
    }
}
