/*
 * Holds the fields shared by every license kind and answers date-based expiry questions from the
 * end timestamp. Subclasses pass all values, including their LicenseType, through the
 * package-private constructor. Equality and hashing use those thirteen shared fields together with
 * the concrete class. The as-methods narrow a License to ConnectionLicense, CpuLicense or
 * FeatureLicense after a type check, and throw IllegalStateException on a mismatch.
 */
package model;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.metrics.LicenseType;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

public abstract class License implements Serializable {

    /**
     * TrialLicense passes this value for two of its ConnectionLicense constructor arguments.
     */
    public static final long DEFAULT_LIMIT = 23L;
    public static final long UNLIMITED = -1L;

    /**
     * Fixed explicitly so deserialization doesn't rely on a computed UID, which would change with
     * edits to the class.
     */
    private static final long serialVersionUID = -6199529416905073822L;

    @NotNull
    private final String title;
    @NotNull
    private final String name;
    @NotNull
    private final LocalDateTime createdAt;
    @Nullable
    private final String owner;
    @Nullable
    private final String company;
    @Nullable
    private final String contact;
    @NotNull
    private final String vendor;
    @NotNull
    private final String supplier;
    @NotNull
    private final String licensee;
    @NotNull
    private final String url;
    @NotNull
    private final LocalDateTime start;
    @NotNull
    private final LocalDateTime end;
    @NotNull
    private final LicenseType type;

    /**
     * Package-private, so only classes in this package can extend License. Values are stored
     * exactly as given, without any checks.
     */
    License(
            @NotNull final String name, @NotNull final LocalDateTime createdAt, @NotNull final String title,
            @Nullable final String owner, @Nullable final String company, @Nullable final String contact,
            @NotNull final String vendor, @NotNull final String supplier, @NotNull final String licensee,
            @NotNull final String url, @NotNull final LocalDateTime start, @NotNull final LocalDateTime end,
            @NotNull final LicenseType type) {
        this.name = name;
        this.createdAt = createdAt;
        this.title = title;
        this.owner = owner;
        this.company = company;
        this.contact = contact;
        this.vendor = vendor;
        this.supplier = supplier;
        this.licensee = licensee;
        this.url = url;
        this.start = start;
        this.end = end;
        this.type = type;
    }

    /**
     * Compares calendar dates in the system default time zone and drops the time of day. A license
     * ending on day D therefore counts as valid for all of D and as expired from D+1 onward.
     */
    public boolean isExpired() {
        return LocalDate.now().isAfter(end.toLocalDate());
    }

    /**
     * True once today is later than end minus days. Example: with days = 7 and end on day D, the
     * cut-off is D-7, so this turns true from D-6 and stays true after expiry. With days = 0 it
     * behaves like isExpired.
     */
    public boolean isExpiringWithin(final int days) {
        return LocalDate.now().isAfter(end.toLocalDate().minusDays(days));
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public String getOwner() {
        return owner;
    }

    @Nullable
    public String getCompany() {
        return company;
    }

    @Nullable
    public String getContact() {
        return contact;
    }

    @NotNull
    public String getVendor() {
        return vendor;
    }

    @NotNull
    public String getSupplier() {
        return supplier;
    }

    @NotNull
    public String getLicensee() {
        return licensee;
    }

    @NotNull
    public String getUrl() {
        return url;
    }

    @NotNull
    public LocalDateTime getStart() {
        return start;
    }

    @NotNull
    public LocalDateTime getEnd() {
        return end;
    }

    @NotNull
    public LicenseType getType() {
        return type;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a license never equals one of a different
        // subclass even when every shared field matches. Fields declared only in subclasses are
        // not compared here.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final License that = (License) o;

        // Each field is compared null-safely, which also covers the nullable owner, company and
        // contact; the first mismatch returns false.
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null) {
            return false;
        }
        if (owner != null ? !owner.equals(that.owner) : that.owner != null) {
            return false;
        }
        if (company != null ? !company.equals(that.company) : that.company != null) {
            return false;
        }
        if (contact != null ? !contact.equals(that.contact) : that.contact != null) {
            return false;
        }
        if (vendor != null ? !vendor.equals(that.vendor) : that.vendor != null) {
            return false;
        }
        if (supplier != null ? !supplier.equals(that.supplier) : that.supplier != null) {
            return false;
        }
        if (licensee != null ? !licensee.equals(that.licensee) : that.licensee != null) {
            return false;
        }
        if (url != null ? !url.equals(that.url) : that.url != null) {
            return false;
        }
        if (start != null ? !start.equals(that.start) : that.start != null) {
            return false;
        }
        if (end != null ? !end.equals(that.end) : that.end != null) {
            return false;
        }
        // Enum constants are singletons, so == compares types correctly.
        return type == that.type;
    }

    @Override
    public int hashCode() {
        // Mixes the same thirteen fields that equals compares, using multiplier 31 and counting
        // null as 0, so equal licenses always hash alike.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + (company != null ? company.hashCode() : 0);
        result = 31 * result + (contact != null ? contact.hashCode() : 0);
        result = 31 * result + (vendor != null ? vendor.hashCode() : 0);
        result = 31 * result + (supplier != null ? supplier.hashCode() : 0);
        result = 31 * result + (licensee != null ? licensee.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (end != null ? end.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    /**
     * Checked narrowing: returns this as a ConnectionLicense or throws IllegalStateException.
     * TrialLicense extends ConnectionLicense, so trial licenses pass.
     */
    @NotNull
    public ConnectionLicense asServerLicense() {
        if (!(this instanceof ConnectionLicense)) {
            throw new IllegalStateException("wrong type");
        }
        return (ConnectionLicense) this;
    }

    @NotNull
    public CpuLicense asEnterpriseLicense() {
        // LicenseFeatureManager calls this for CPU_LIMITED licenses, so that type must be carried
        // by a CpuLicense or this throws.
        if (!(this instanceof CpuLicense)) {
            throw new IllegalStateException("wrong type");
        }
        return (CpuLicense) this;
    }

    @NotNull
    public FeatureLicense asFeatureLicense() {
        if (!(this instanceof FeatureLicense)) {
            throw new IllegalStateException("wrong type");
        }
        return (FeatureLicense) this;
    }
}
