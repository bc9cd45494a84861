/*
 * Holds the feature licenses parsed from the .elic files in the data directory, keyed by feature
 * name. It tells per-feature listeners when a license appears, changes or disappears. Each reload
 * loads and parses all files, compares the result with the current map, notifies listeners, then
 * swaps in the new map. A lookup for an unknown feature triggers a reload, and the first reload
 * that finds any license schedules a reload every 24 hours. Public methods other than get are
 * synchronized on the instance, so reloads from callers and from the scheduler run one at a time.
 */
package app.license3;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import app.strings.EncodedStrings;

import app.qualifier.SchedulerBinding;

import storage.DataDirectory;

import app.licensing.LicenseLoader;
import parser.LicenseParser;

import app.files.FileUtils2;

import model.FeatureLicense;
import model.License;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for imported feature licenses.
 *
 */
@Singleton
@ThreadSafe
public class LicenseRegistry implements Provider<Object> { //NOPMD

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(LicenseRegistry.class);

    private final @NotNull LicenseParser parser;
    private final @NotNull LicenseLoader loader;
    private final @NotNull DataDirectory config;
    private final @NotNull ScheduledExecutorService executor;

    private final @NotNull Map<String, LicenseListener> listeners = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole by reload rather than updated in place.
     */
    private @NotNull Map<String, FeatureLicense> licenses = new ConcurrentHashMap<>();
    /**
     * Set once the periodic reload is scheduled, so it is registered at most once.
     */
    private boolean initialized = false;

    @Inject
    public LicenseRegistry(final @NotNull LicenseParser parser,
                           final @NotNull LicenseLoader loader,
                           final @NotNull DataDirectory config,
                           final @SchedulerBinding @NotNull ScheduledExecutorService executor) {
        this.parser = parser;
        this.loader = loader;
        this.config = config;
        this.executor = executor;
    }

    /**
     * Copies the values into a new set, so callers get a snapshot that later reloads do not
     * change.
     */
    public synchronized @NotNull Set<License> getLicenses() {
        return new HashSet<>(licenses.values());
    }

    /**
     * Each miss reloads every .elic file before the lookup; the result is still null if the
     * feature stays absent.
     */
    public synchronized @Nullable License getLicense(final @NotNull String featureName) {
        if (!licenses.containsKey(featureName)) {
            reload();
        }

        return licenses.get(featureName);
    }

    public synchronized void reload() {
        final List<License> licenseFiles = loader.load(FileUtils2.listFiles(".elic", config.getPath()));
        final Map<String, FeatureLicense> confirmed = parser.parse(licenseFiles);
        // Notification must come before the swap, because notifyChanges compares against the old
        // map in licenses.
        notifyChanges(confirmed);
        licenses = confirmed;
    }

    private void notifyChanges(final Map<String, FeatureLicense> confirmed) {
        // Example: going from old {a, b} to new {a', c}, with a' not equal to a, the listeners for
        // a and c get the new licenses and the listener for b gets null. An unchanged a would get
        // no call.
        for (final Map.Entry<String, FeatureLicense> newEntry : confirmed.entrySet()) {
            final FeatureLicense activeLicense = licenses.get(newEntry.getKey());

            if (activeLicense != null && activeLicense.equals(newEntry.getValue())) {
                continue;
            }

            final LicenseListener listener = listeners.get(newEntry.getKey());
            if (listener != null) {
                listener.licenseChanged(newEntry.getValue());
            }
        }

        for (final Map.Entry<String, FeatureLicense> activeEntry : licenses.entrySet()) {
            if (!confirmed.containsKey(activeEntry.getKey())) {
                final LicenseListener listener = listeners.get(activeEntry.getKey());
                if (listener != null) {
                    listener.licenseChanged(null);
                }
            }
        }

        // An empty result never schedules the task. Once scheduled, it stays in place even if
        // every license later disappears.
        if (!initialized && !confirmed.isEmpty()) {
            LOG.trace("Registering " + EncodedStrings.decode(EncodedStrings.REGISTRY_RELOAD_TASK));
            // The first run comes 24 hours after registration and waits for the instance lock like
            // any other reload.
            executor.scheduleAtFixedRate(() -> {
                LOG.trace("Running " + EncodedStrings.decode(EncodedStrings.REGISTRY_RELOAD_TASK));
                reload();
            }, 24, 24, TimeUnit.HOURS);

            initialized = true;
        }
    }

    /**
     * A second listener for the same feature name replaces the first. Registering does not report
     * the license the feature already has.
     */
    public synchronized void addListener(final @NotNull String featureName, final @NotNull LicenseListener listener) {
        listeners.put(featureName, listener);
    }

    public synchronized void removeListener(final @NotNull String featureName) {
        listeners.remove(featureName);
    }

    /**
     * Returns the snapshot set of all feature licenses without reloading.
     */
    @Override
    public @NotNull Object get() {
        return getLicenses();
    }

    /**
     * Receives the feature's new license, or null once it is gone after a reload; it is called
     * while the registry's lock is held.
     */
    public interface LicenseListener {

        void licenseChanged(@Nullable License featureLicense);

    }

}
