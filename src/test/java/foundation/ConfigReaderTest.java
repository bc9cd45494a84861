/*
 * Checks ConfigReader built from a properties file. Values in the file override the entries in
 * ConfigurationDefaults, keys the file does not set fall back to their defaults, and keys that are
 * in neither read as null or throw. The shared defaults map stays unchanged, and a ConfigContext
 * built on the reader sees the file's values through its typed groups.
 */
package foundation;

import config2.ConfigContext;
import config2.ConfigReader;
import config2.ConfigurationDefaults;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigReaderTest {

    @Test
    void settingsFileIsLaidOverTheDefaults(@TempDir final Path dir) throws Exception {
        final Path settings = dir.resolve("settings.properties");
        // The spaces around the first '=' are trimmed by the properties format, so that key still
        // reads as persistence.bucket.count; own.key appears in no defaults entry and checks that
        // keys outside the defaults are readable too.
        Files.writeString(settings, "persistence.bucket.count = 16\nclient-events.enabled=true\nown.key=x\n");

        // The defaults are 64 buckets (asserted below), and the file sets 16, so 16 must come
        // back.
        final ConfigReader reader = ConfigReader.fromFile(settings.toFile());

        assertEquals(16, reader.getInt(ConfigurationDefaults.bucketCount));
        // keys the file does not set keep their default
        assertEquals(Integer.parseInt(ConfigurationDefaults.defaults.get(ConfigurationDefaults.singleWriterCreditsPerExecution)),
                reader.getInt(ConfigurationDefaults.singleWriterCreditsPerExecution));
        assertEquals("x", reader.getString("own.key"));
        // the shared defaults are not changed by a settings file
        assertEquals("64", ConfigurationDefaults.defaults.get(ConfigurationDefaults.bucketCount));

        // ConfigContext is built on the same reader, so its typed groups must reflect the file's
        // values.
        final ConfigContext context = new ConfigContext(reader);
        // The file sets client-events.enabled=true, while the dead-topic addon is not set by the
        // file and must read false.
        assertTrue(context.getClientEventsConfig().isEnabled());
        assertFalse(context.getAddons().isDeadTopicEnabled());
        // getProperties returns a reader on which the file's 16 is visible under the literal key.
        assertEquals(16, context.getProperties().getInt("persistence.bucket.count"));
    }

    @Test
    void missingFileGivesTheDefaultsAndAnUnknownKeyHasNoValue(@TempDir final Path dir) throws Exception {
        // A path to a file that does not exist still produces a reader, and it holds only the
        // defaults.
        final ConfigReader reader = ConfigReader.fromFile(new File(dir.toFile(), "absent.properties"));

        assertEquals(64, reader.getInt(ConfigurationDefaults.bucketCount));
        // An unknown key gives null from getString, but getInt throws instead of returning 0.
        assertNull(reader.getString("no.such.key"));
        assertThrows(IllegalArgumentException.class, () -> reader.getInt("no.such.key"));
        // the text "2" is no boolean, as the defaults warn for message-expiry.fast.enabled
        assertFalse(reader.getBoolean(ConfigurationDefaults.messageExpiryFastEnabled));
        // The same stored text reads as 2 through getInt.
        assertEquals(2, reader.getInt(ConfigurationDefaults.messageExpiryFastEnabled));
    }
}
