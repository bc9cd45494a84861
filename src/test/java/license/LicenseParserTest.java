/*
 * Tests give LicenseParser a property set with a license type, wrapped in LicenseInformation, plus
 * a version string, and check which License subtype it builds and with which fields. The helper
 * common fills the keys that every license file carries, and each test adds the keys for its type.
 * One test also passes parsed feature licenses to the list overload of parse, which returns a map
 * keyed by feature that leaves out the features of a license that ended a year back. Two tests
 * expect LicenseException, one for a missing key and one for the trial type.
 */
package license;

import app.bytes.LicenseInformation;
import app.metrics.LicenseType;
import errors.LicenseException;
import model.ConnectionLicense;
import model.CpuLicense;
import model.FeatureLicense;
import model.License;
import org.junit.jupiter.api.Test;
import parser.LicenseParser;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseParserTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * parser.
     */
    private final LicenseParser parser = new LicenseParser();

    /**
     * Only the validity end differs between callers, so a test can choose a license that is still
     * running or one that has already ended.
     */
    private static Properties common(final String end) {
        final Properties p = new Properties();
        // The id has spaces around it; the first test expects the parsed name "L-1", so the parser
        // is expected to trim the value.
        p.setProperty("id", " L-1 ");
        p.setProperty("creationDate", "2024-01-02T10:00:00+01:00");
        p.setProperty("licensee.company", "Acme");
        p.setProperty("licensee.contact", "Jane");
        p.setProperty("licensee.email", "jane@acme.example");
        p.setProperty("vendor.company", "Vendor");
        p.setProperty("vendor.contact", "Joe");
        p.setProperty("vendor.email", "joe@vendor.example");
        p.setProperty("vendor.website", "https://vendor.example");
        p.setProperty("validity.start", "2024-01-03T10:15:00+01:00");
        p.setProperty("validity.end", end);
        p.setProperty("validity.graceperiod", "7");
        return p;
    }

    @Test
    void connection_license_properties_parse_into_a_connection_license() throws Exception {
        final Properties p = common("2030-06-30T10:15:00+02:00");
        p.setProperty("sitelicense", "true");
        p.setProperty("internetconnection.required", "false");
        p.setProperty("limitations.connections.total", "1000");
        p.setProperty("limitations.connections.warnthreshold", "900");

        // The license type comes from LicenseInformation, not from the properties, so the same
        // keys could be read as a different type.
        final License license = parser.parse(new LicenseInformation(LicenseType.CONNECTION_LIMITED, p), "1.0");

        final ConnectionLicense connection = assertInstanceOf(ConnectionLicense.class, license);
        assertEquals(LicenseType.CONNECTION_LIMITED, license.getType());
        assertEquals("L-1", license.getName());
        assertEquals(1000, connection.getTotalConnections());
        assertEquals(900, connection.getWarnThreshold());
        assertTrue(connection.isSiteLicense());
        // the end date is moved to the last millisecond of its day
        assertEquals(23, license.getEnd().getHour());
        // The start is given as 10:15, yet hour 0 is expected, so the start is likewise expected
        // at the beginning of its day.
        assertEquals(0, license.getStart().getHour());
    }

    @Test
    void cpu_license_keeps_optional_defaults() throws Exception {
        final Properties p = common("2030-06-30T10:15:00+02:00");
        p.setProperty("edition", "Professional");
        p.setProperty("evaluation", "false");
        p.setProperty("limitations.cpus", "8");
        p.setProperty("limitations.cpus.hard", "10");
        p.setProperty("shutdown.graceperiod", "3");
        // The value holds a blank, an empty part and a duplicate; the expected set {"a", "b"}
        // means the parser splits on ';', trims each part and drops empty and repeated entries.
        p.setProperty("unlockedfeatures", "a; b;;a");

        final CpuLicense cpu = assertInstanceOf(CpuLicense.class,
                parser.parse(new LicenseInformation(LicenseType.CPU_LIMITED, p), "1.0"));

        assertEquals(8, cpu.getCpus());
        assertEquals(10, cpu.getCpusHard());
        assertEquals(Set.of("a", "b"), cpu.getUnlockedFeatures());
        // No clustering key is set, so this checks the default that the parser fills in.
        assertTrue(cpu.isClusteringEnabled());
    }

    @Test
    void extension_license_parses_into_a_feature_license_keyed_by_its_features() throws Exception {
        // An end in 2999 keeps this feature license valid whenever the test runs.
        final Properties p = common("2999-06-30T10:15:00+02:00");
        p.setProperty("extension.id", "ext-1");
        p.setProperty("unlockedfeatures", "alpha;beta");

        final FeatureLicense feature = assertInstanceOf(FeatureLicense.class,
                parser.parse(new LicenseInformation(LicenseType.EXTENSION, p), "4.2"));
        assertEquals("ext-1", feature.getKey());
        assertEquals("L-1", feature.getName());

        // The end is taken from today minus one year, so this license has ended on any run date.
        final Properties old = common(LocalDate.now().minusYears(1) + "T10:15:00+02:00");
        old.setProperty("extension.id", "ext-2");
        old.setProperty("unlockedfeatures", "gamma");
        final License expired = parser.parse(new LicenseInformation(LicenseType.EXTENSION, old), "4.2");

        // Both licenses go in, but only the features of the license that is still valid come back
        // as keys.
        final Map<String, FeatureLicense> confirmed = parser.parse(List.of(feature, expired));
        assertEquals(Set.of("alpha", "beta"), confirmed.keySet());
        assertFalse(confirmed.containsKey("gamma"));
    }

    @Test
    void a_missing_key_raises_license_exception() {
        final Properties p = common("2030-06-30T10:15:00+02:00");
        p.setProperty("sitelicense", "true");
        p.setProperty("internetconnection.required", "false");
        // Every connection key except the warn threshold is set, so that one missing key is the
        // only cause of the exception.
        p.setProperty("limitations.connections.total", "1000");
        // no warn threshold

        assertThrows(LicenseException.class,
                () -> parser.parse(new LicenseInformation(LicenseType.CONNECTION_LIMITED, p), "1.0"));
    }

    @Test
    void the_trial_type_is_no_license_file_type() {
        // The property set is complete, so the exception comes from the type alone.
        assertThrows(LicenseException.class,
                () -> parser.parse(new LicenseInformation(LicenseType.TRIAL, common("2030-06-30T10:15:00+02:00")), "1.0"));
    }
}
