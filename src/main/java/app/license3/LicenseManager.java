/*
 * Loads license files from the data directory, has the selector pick the active one, and keeps it
 * as the current license. Whenever the chosen license's name changes, it logs the license, updates
 * metrics and notifies listeners. getLicense is the lazy entry point: its first call runs refresh,
 * and refresh calls setLicense only on a name change. The first non-trial license schedules a
 * daily refresh and an hourly expiry-metric update on the executor, so later changes can arrive on
 * the scheduler thread. The instance also serves as a Provider that returns the current license.
 */
package app.license3;

import com.google.common.collect.Lists;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.strings.EncodedStrings;

import app.metrics.ConnectionMetrics;
import app.metrics.LicenseType;

import app.qualifier.SchedulerBinding;

import app.runtime.DashboardEvents;

import storage.DataDirectory;

import app.licensing.LicenseLoader;
import app.licensing.LicenseSelector;

import app.files.FileUtils2;

import model.CpuLicense;
import model.License;
import model.LicenseLogFormatter;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the license files, selects the active license and notifies listeners when it changes.
 *
 */
@Singleton
public class LicenseManager implements Provider<Object> { //NOPMD

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(LicenseManager.class);

    private final @NotNull LicenseSelector selector;
    private final @NotNull LicenseLoader loader;
    private final @NotNull LicenseLogFormatter formatter;
    private final @NotNull DataDirectory config;
    private final @NotNull ScheduledExecutorService executor;
    private final @NotNull ConnectionMetrics metrics;
    /**
     * A copy-on-write list lets listeners be added while setLicense is iterating over them.
     */
    private final @NotNull List<LicenseChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Holds the licensed CPU count for a CPU_LIMITED license, and 0 for any other type or when no
     * license is set; only updateCpuLimit writes it.
     */
    private final @NotNull AtomicInteger cpuLimit;
    private @Nullable License currentLicense;
    /**
     * Guards against registering the two periodic tasks a second time.
     */
    private boolean scheduled;

    @Inject
    public LicenseManager(final @NotNull LicenseSelector selector,
                          final @NotNull LicenseLoader loader,
                          final @NotNull LicenseLogFormatter formatter,
                          final @NotNull DataDirectory config,
                          final @SchedulerBinding @NotNull ScheduledExecutorService executor,
                          final @NotNull ConnectionMetrics metrics) {
        this.selector = selector;
        this.loader = loader;
        this.formatter = formatter;
        this.config = config;
        this.executor = executor;
        this.metrics = metrics;

        this.cpuLimit = new AtomicInteger(0);
    }

    /**
     * Synchronized, so only one caller at a time can perform the lazy first refresh through this
     * method.
     */
    public synchronized @NotNull License getLicense() {
        if (currentLicense == null) {
            refresh();
        }

        //noinspection ConstantConditions
        return currentLicense;
    }

    /**
     * The CPU count is read from the enterprise view only for CPU_LIMITED; every other type, or a
     * missing license, resets the limit to 0.
     */
    private void updateCpuLimit() {
        if (currentLicense != null && currentLicense.getType() == LicenseType.CPU_LIMITED) {
            cpuLimit.set(currentLicense.asEnterpriseLicense().getCpus());
        } else {
            cpuLimit.set(0);
        }
    }

    public void refresh() {
        final List<License> licenses = loadLicenses();
        // With no license yet, the selector is told that the current type is TRIAL.
        final LicenseType currentType = currentLicense == null ? LicenseType.TRIAL : currentLicense.getType();
        final License activeLicense = selector.select(licenses, currentType);

        // Only a name change counts as a change. A daily refresh that finds a license with the
        // same name keeps the existing object, and no logging, metric update or listener call
        // happens.
        if (currentLicense == null || !currentLicense.getName().equals(activeLicense.getName())) {
            setLicense(activeLicense);
            updateCpuLimit(); //Need to update cpu limit whenever the active license gets changed
        }
    }

    public @NotNull List<License> loadLicenses() {
        // Only files ending in .lic under the data directory are handed to the loader.
        return loader.load(FileUtils2.listFiles(".lic", config.getPath()));
    }

    /**
     * Reads each .lic.expired file on its own, skipping missing files, directories, names with
     * another suffix, unreadable files and files the loader returns null for. The result never
     * touches currentLicense.
     */
    public @NotNull List<License> loadExpiredLicenses() {
        final List<License> licenses = Lists.newArrayList();

        for (final File file : FileUtils2.listFiles(".lic.expired", config.getPath())) {
            if (!file.exists()) {
                LOG.debug(EncodedStrings.decode(EncodedStrings.MISSING_FILE_LOG), file.getName());
                continue;
            }

            if (file.isDirectory() || !file.getName().endsWith(".lic.expired")) {
                continue;
            }

            if (!file.canRead()) {
                LOG.warn(EncodedStrings.decode(EncodedStrings.UNREADABLE_FILE_LOG), file.getName());
                continue;
            }

            final License license = loader.load(file, 0);
            if (license == null) {
                continue;
            }

            licenses.add(license);
        }

        return licenses;
    }

    public void addListener(final @NotNull LicenseChangeListener listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("PMD.ConfusingTernary")
    private void setLicense(final @NotNull License newLicense) {
        // don't update if new license is trial and old license is trial, then it won't change anything
        if (!(currentLicense != null && currentLicense.getType().equals(LicenseType.TRIAL) && newLicense.getType().equals(LicenseType.TRIAL))) {
            // Example: a trial replacing a trial skips this whole block, so the old trial object
            // stays stored. Trial to paid, paid to paid and paid to trial are all logged, measured
            // and stored.
            logLicense(newLicense);
            updateMetrics(newLicense);

            //If this has never run to begin with.
            if (!scheduled && newLicense.getType() != LicenseType.TRIAL) {
                LOG.trace("Registering {}", EncodedStrings.decode(EncodedStrings.MANAGER_REFRESH_TASK));
                // The refresh task first fires one day after registration and then runs daily,
                // going back through refresh and setLicense.
                executor.scheduleAtFixedRate(() -> {
                    LOG.trace("Running {}", EncodedStrings.decode(EncodedStrings.MANAGER_REFRESH_TASK));
                    refresh();
                }, 1, 1, TimeUnit.DAYS);

                // This task reads currentLicense each time it runs, so the days-left metric counts
                // down hourly without a reload.
                executor.scheduleAtFixedRate(() -> {
                    LOG.trace("Running {}", EncodedStrings.decode(EncodedStrings.MANAGER_REFRESH_TASK));
                    updateExpiryMetric(currentLicense);
                }, 1, 1, TimeUnit.HOURS);

                // Trial licenses never reach this point, so a setup that only ever has a trial
                // registers no periodic tasks.
                scheduled = true;
            }

            //Only notify listeners if the license actually changed.
            if (currentLicense == null || !currentLicense.getName().equals(newLicense.getName())) {
                for (final LicenseChangeListener listener : listeners) {
                    // Listeners run before currentLicense is replaced, so they receive the
                    // previous license as oldLicense, which is null on the first change.
                    listener.licenseChanged(currentLicense, newLicense);
                }
            }

            currentLicense = newLicense;
            // The event is posted after the new license is stored.
            DashboardEvents.post(DashboardEvents.LICENSE_UPDATED);
        }
    }

    /**
     * Any Exception from the metric updates is logged without its stack trace and swallowed, so
     * setLicense still notifies listeners and stores the license.
     */
    private void updateMetrics(@NotNull final License license) {
        try {
            updateExpiryMetric(license);
            // Usage is set only for CpuLicense instances; other types leave the previous usage
            // value in place.
            if (license instanceof CpuLicense) {
                metrics.setUsageValue(license.asEnterpriseLicense().getCpus());
            }
        } catch (final Exception ex) {
            LOG.warn("Exception occurred while updating metrics for license expiry.");
        }
    }

    //package private
    void updateExpiryMetric(@Nullable final License license) {
        // A missing or trial license reports -1. Otherwise the count is whole days from the start
        // of today to the start of the end date. For example, an end date ten days ahead gives 10,
        // a past end date gives a negative number, and the end's time of day is ignored.
        if (license == null || license.getType() == LicenseType.TRIAL) {
            metrics.setLimitValue(-1);
        } else {
            final LocalDate today = LocalDate.now();
            final LocalDate end = license.getEnd().toLocalDate();

            final Duration durationUntilExpiration = Duration.between(today.atStartOfDay(), end.atStartOfDay());
            final int daysUntilExpiration = (int) durationUntilExpiration.toDays();
            metrics.setLimitValue(daysUntilExpiration);
        }
    }

    private void logLicense(final @NotNull License newLicense) {
        LOG.info(formatter.format(newLicense));
    }

    /**
     * Each get returns the current license, running the first refresh if needed.
     */
    @Override
    public @NotNull Object get() {
        return getLicense();
    }

    /**
     * Called on whichever thread caused the change, either a caller of getLicense or refresh, or
     * the scheduler thread.
     */
    public interface LicenseChangeListener {

        void licenseChanged(@Nullable License oldLicense, @NotNull License newLicense);

    }

}
