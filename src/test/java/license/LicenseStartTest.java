/*
 * Starts the whole program in a temporary home through ClusterNodeTest.startProgram and checks
 * which license LicenseManager holds once the start jobs have run. With no license file the trial
 * license is active, and ChartSettingsProvider turns its features on or off. With license files
 * that fail verification the trial stays active, both lists of loaded licenses are empty, and
 * LicenseLoader logs each refused file by name. The injector is kept in a field so the after-each
 * hook can stop the program, including when a test fails after the start.
 */
package license;

import app.license3.LicenseManager;
import app.licensing.LicenseLoader;
import app.metrics.LicenseType;
import app.runtime.Main;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import model.ChartSettingsProvider;
import model.License;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import storage.DataDirectory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The license jobs as the program's start runs them.
 */
class LicenseStartTest {

    /**
     * JUnit gives each test a fresh empty directory, so no license file carries over between
     * tests.
     */
    @TempDir
    File home;

    private Injector injector;

    private Injector start() throws Exception {
        injector = ClusterNodeTest.startProgram(home.toPath());
        return injector;
    }

    @AfterEach
    void stop() {
        // The field stays null when start was never reached or threw before it returned, and then
        // there is nothing to stop.
        if (injector != null) {
            Main.stop(injector);
        }
    }

    @Test
    void without_license_file_the_trial_license_is_active_with_the_trial_features() throws Exception {
        final Injector injector = start();

        final License license = injector.getInstance(LicenseManager.class).getLicense();
        assertEquals(LicenseType.TRIAL, license.getType());

        final ChartSettingsProvider features = injector.getInstance(ChartSettingsProvider.class);
        assertTrue(features.isUnlimited());
        assertTrue(features.isControlCenterAnalysis());
        assertTrue(features.isTraceRecordings());
        assertTrue(features.isControlCenterAuditLog());
        assertFalse(features.isClusterSsl());
        assertFalse(features.isOcspStapling());
        assertFalse(features.isNativeSsl());
        assertFalse(features.isConnectOverloadProtection());
    }

    @Test
    void a_license_file_that_cannot_be_verified_is_refused_and_the_trial_stays_active() throws Exception {
        // The files go into the data directory before the start, because the license jobs read
        // that folder during startup.
        final File licenseFolder = new DataDirectory(home).getPath();
        // The file holds plain properties only, which the test expects the loader to refuse as
        // unverifiable.
        Files.write(new File(licenseFolder, "company.lic").toPath(),
                "id=123\nlimitations.connections.total=100000\n".getBytes(StandardCharsets.UTF_8));
        // The ".lic.expired" suffix targets the expired-license loading, which the test checks
        // separately through loadExpiredLicenses.
        Files.write(new File(licenseFolder, "old.lic.expired").toPath(),
                "id=42\n".getBytes(StandardCharsets.UTF_8));

        // The cast to the logback Logger requires logback to be the SLF4J backend; the
        // ListAppender keeps every event in memory so the messages can be searched afterwards.
        final Logger loaderLog = (Logger) LoggerFactory.getLogger(LicenseLoader.class);
        final ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        loaderLog.addAppender(appender);
        // The appender is attached before the start because the refused files are logged while the
        // program starts.
        try {
            final LicenseManager manager = start().getInstance(LicenseManager.class);

            assertEquals(LicenseType.TRIAL, manager.getLicense().getType());
            assertTrue(manager.loadLicenses().isEmpty());
            assertTrue(manager.loadExpiredLicenses().isEmpty());
            assertTrue(appender.list.stream().anyMatch(e -> e.getFormattedMessage().contains("company.lic")),
                    "the refused file is logged");
            assertTrue(appender.list.stream().anyMatch(e -> e.getFormattedMessage().contains("old.lic.expired")),
                    "the refused expired file is logged");
        } finally {
            // The appender is detached in finally so it does not stay on the shared logger for
            // later tests.
            loaderLog.detachAppender(appender);
        }
    }
}
