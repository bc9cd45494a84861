/*
 * Turns decoded license information into typed License objects and merges feature licenses by
 * feature name. The single-license parse switches on the information's type and hands its
 * Properties to one of three private parsers. Each parser reads fixed keys, trims them and fills a
 * builder. A missing key surfaces as a NullPointerException, from trim or from the builder checks,
 * and is rewrapped as a LicenseException. Start and end dates are moved to the first and last
 * moment of their day by the two date helpers.
 */
package parser;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import errors.LicenseException;

import model.ConnectionLicense;
import model.CpuLicense;
import model.FeatureLicense;
import model.License;

import app.bytes.LicenseInformation;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Parses license properties into a License object
 */
public class LicenseParser {

    /**
     * ISO_ZONED_DATE_TIME needs an offset in the text; LocalDateTime.parse then keeps only the
     * local date and time written there and drops the offset.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;

    /**
     * Together these four give an end time of 23:59:59.999, the last millisecond of the day,
     * applied by parseEndDate.
     */
    private static final int endHour = 23;
    private static final int endMinute = 59;
    private static final int endSecond = 59;
    private static final int endNano = 999000000;

    /**
     * The version string becomes the title of a feature license, or the extension id of a CPU or
     * connection license.
     */
    public @NotNull License parse(
            final @NotNull LicenseInformation licenseInformation,
            final @NotNull String version) throws LicenseException {

        try {
            switch (licenseInformation.getType()) {

                case CONNECTION_LIMITED:
                    return parseConnectionLicense(licenseInformation, version);
                case CPU_LIMITED:
                    return parseCpuLicense(licenseInformation, version);
                case EXTENSION:
                    return parseTrialLicense(licenseInformation, version);
                // Any other type ends here; this LicenseException is not one of the caught types,
                // so it leaves the method as thrown.
                default:
                    throw new LicenseException("unsupported type");
            }
        } catch (NoSuchElementException | NullPointerException e) {
            // Only NoSuchElementException and NullPointerException are converted here, keeping the
            // cause; other runtime exceptions from the parsers pass through unchanged.
            throw new LicenseException("Information does not contain all required values", e);
        }
    }

    /**
     * Confirms the loaded feature licenses: every feature that an unexpired feature license
     * unlocks maps to that license. Other license kinds are skipped. Where two licenses unlock the
     * same feature, the one that ends later wins.
     */
    public @NotNull Map<String, FeatureLicense> parse(final @NotNull List<License> licenses) {
        final Map<String, FeatureLicense> confirmed = new HashMap<>();
        for (final License license : licenses) {
            // Expired licenses are dropped before any comparison, so they never win a feature even
            // if they end later than a live license.
            if (!(license instanceof FeatureLicense) || license.isExpired()) {
                continue;
            }
            final FeatureLicense featureLicense = license.asFeatureLicense();
            for (final String feature : featureLicense.getFeatures()) {
                final FeatureLicense present = confirmed.get(feature);
                // The strict isBefore means that on equal end times the license met first in the
                // list keeps the feature.
                if (present == null || present.getEnd().isBefore(featureLicense.getEnd())) {
                    confirmed.put(feature, featureLicense);
                }
            }
        }
        return confirmed;
    }

    private @NotNull License parseTrialLicense(
            @NotNull final LicenseInformation licenseInformation,
            @NotNull final String version) {

        // The version becomes the title, while the extension.id property becomes the key.
        final FeatureLicense.Builder featureLicenseBuilder = new FeatureLicense.Builder();
        final Properties properties = licenseInformation.getProperties();

        // Every getProperty result is trimmed at once, so any absent key, licensee ones included,
        // throws NullPointerException here before build runs.
        featureLicenseBuilder.
                withTitle(version).
                withKey(properties.getProperty("extension.id").trim()).
                withName(properties.getProperty("id").trim()).
                withCreatedAt(LocalDateTime.parse(properties.getProperty("creationDate").trim(), dateTimeFormatter)).
                withOwner(properties.getProperty("licensee.company").trim()).
                withCompany(properties.getProperty("licensee.contact").trim()).
                withContact(properties.getProperty("licensee.email").trim()).
                withVendor(properties.getProperty("vendor.company").trim()).
                withSupplier(properties.getProperty("vendor.contact").trim()).
                withLicensee(properties.getProperty("vendor.email").trim()).
                withUrl(properties.getProperty("vendor.website").trim()).
                withStart(parseStartDate(properties.getProperty("validity.start").trim())).
                withEnd(parseEndDate(properties.getProperty("validity.end").trim())).
                withFeatures(parseFeatures(properties.getProperty("unlockedfeatures").trim()));
        return featureLicenseBuilder.build();
    }

    private @NotNull License parseCpuLicense(
            @NotNull final LicenseInformation licenseInformation,
            @NotNull final String version) {

        final CpuLicense.CpuLicenseBuilder cpuLicenseBuilder = new CpuLicense.CpuLicenseBuilder();
        final Properties properties = licenseInformation.getProperties();

        // Boolean.parseBoolean returns false for anything but a case-insensitive true, while
        // Integer.parseInt throws NumberFormatException on bad text.
        cpuLicenseBuilder.
                setExtensionId(version).
                setId(properties.getProperty("id").trim()).
                setCreationDate(LocalDateTime.parse(properties.getProperty("creationDate").trim(), dateTimeFormatter)).
                setLicenseeCompany(properties.getProperty("licensee.company").trim()).
                setLicenseeContact(properties.getProperty("licensee.contact").trim()).
                setLicenseeEmail(properties.getProperty("licensee.email").trim()).
                setVendorCompany(properties.getProperty("vendor.company").trim()).
                setVendorContact(properties.getProperty("vendor.contact").trim()).
                setVendorEmail(properties.getProperty("vendor.email").trim()).
                setVendorWebsite(properties.getProperty("vendor.website").trim()).
                setValidityStart(parseStartDate(properties.getProperty("validity.start").trim())).
                setValidityEnd(parseEndDate(properties.getProperty("validity.end").trim())).
                setEdition(properties.getProperty("edition").trim()).
                setEvaluation(Boolean.parseBoolean(properties.getProperty("evaluation").trim())).
                setCpus(Integer.parseInt(properties.getProperty("limitations.cpus").trim())).
                setCpusHard(Integer.parseInt(properties.getProperty("limitations.cpus.hard").trim())).
                setGracePeriod(Integer.parseInt(properties.getProperty("validity.graceperiod").trim())).
                setShutdownGracePeriod(Integer.parseInt(properties.getProperty("shutdown.graceperiod").trim())).
                setUnlockedFeatures(parseFeatures(properties.getProperty("unlockedfeatures").trim()));

        // The connection limits and the clustering flag are optional for CPU licenses; when
        // absent, the builder keeps -1, -1 and true.
        if (properties.containsKey("limitations.connections.warnthreshold")) {
            cpuLicenseBuilder.setWarnThreshold(Long.parseLong(properties.getProperty("limitations.connections.warnthreshold").trim()));
        }

        if (properties.containsKey("limitations.connections.total")) {
            cpuLicenseBuilder.setTotalConnections(Long.parseLong(properties.getProperty("limitations.connections.total").trim()));
        }

        if (properties.containsKey("limitations.clustering.enabled")) {
            // This value reaches parseBoolean untrimmed, so only the exact text true, in any case,
            // yields true.
            cpuLicenseBuilder.setClusteringEnabled(Boolean.parseBoolean(properties.getProperty("limitations.clustering.enabled")));
        }

        return cpuLicenseBuilder.build();
    }

    /**
     * Splits on semicolons, trims each piece and drops empty ones; for example " a; ;b;a " gives
     * {a, b}, since ImmutableSet drops duplicates and keeps first-seen order.
     */
    private @NotNull ImmutableSet<String> parseFeatures(final @Nullable String value) {

        if (value == null || value.isEmpty()) {
            return ImmutableSet.of();
        }

        final String[] split = value.split(";");
        final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        for (final String s : split) {
            final String trim = s.trim();
            if (!trim.isEmpty()) {
                builder.add(trim);
            }
        }
        return builder.build();
    }

    private @NotNull License parseConnectionLicense(
            @NotNull final LicenseInformation licenseInformation,
            @NotNull final String version) {

        final ConnectionLicense.ConnectionLicenseBuilder connectionLicenseBuilder = new ConnectionLicense.ConnectionLicenseBuilder();
        final Properties properties = licenseInformation.getProperties();

        // Every key in this chain is required, including the connection limits that the CPU parser
        // treats as optional.
        connectionLicenseBuilder.
                setExtensionId(version).
                setId(properties.getProperty("id").trim()).
                setCreationDate(LocalDateTime.parse(properties.getProperty("creationDate").trim(), dateTimeFormatter)).
                setLicenseeCompany(properties.getProperty("licensee.company").trim()).
                setLicenseeContact(properties.getProperty("licensee.contact").trim()).
                setLicenseeEmail(properties.getProperty("licensee.email").trim()).
                setVendorCompany(properties.getProperty("vendor.company").trim()).
                setVendorContact(properties.getProperty("vendor.contact").trim()).
                setVendorEmail(properties.getProperty("vendor.email").trim()).
                setVendorWebsite(properties.getProperty("vendor.website").trim()).
                setValidityStart(parseStartDate(properties.getProperty("validity.start").trim())).
                setValidityEnd(parseEndDate(properties.getProperty("validity.end").trim())).
                setSiteLicense(Boolean.parseBoolean(properties.getProperty("sitelicense").trim())).
                setInternetConnectionRequired(Boolean.parseBoolean(properties.getProperty("internetconnection.required").trim())).
                setGracePeriod(Integer.parseInt(properties.getProperty("validity.graceperiod").trim())).
                setTotalConnections(Long.parseLong(properties.getProperty("limitations.connections.total").trim())).
                setWarnThreshold(Long.parseLong(properties.getProperty("limitations.connections.warnthreshold").trim()));

        final String supportedUntil = properties.getProperty("validity.supporteduntil");
        // When present, the support end is moved to the last moment of its day; when absent, it is
        // set to the moment of parsing.
        if (supportedUntil != null) {
            connectionLicenseBuilder.setSupportedUntil(parseEndDate(supportedUntil.trim()));
        } else {
            connectionLicenseBuilder.setSupportedUntil(LocalDateTime.now());
        }

        return connectionLicenseBuilder.build();
    }

    private @NotNull static LocalDateTime parseStartDate(final @NotNull String value) {

        // Keeps the written date and sets the time to midnight; for example, day D at 14:30 with
        // any offset becomes D at 00:00.
        return LocalDateTime.parse(value, dateTimeFormatter).withHour(0).withMinute(0).withSecond(0).withNano(0);
    }

    private @NotNull static LocalDateTime parseEndDate(final @NotNull String value) {

        // Keeps the written date and sets the time to 23:59:59.999 using the constants above; the
        // offset is dropped rather than applied.
        return LocalDateTime.parse(value, dateTimeFormatter).withHour(endHour).withMinute(endMinute).withSecond(endSecond).withNano(endNano);
    }
}
