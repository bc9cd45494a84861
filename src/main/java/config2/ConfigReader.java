package config2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import broker.ThrottleController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the internal settings: the text values of {@link ConfigurationDefaults} with the values of
 * a settings file laid over them. Every value is kept as text and parsed by the getter that reads
 * it, as the defaults describe.
 */
public class ConfigReader implements ThrottleController {

    private final @NotNull Map<String, String> values;

    /**
     * @param defaults the default value of each key
     * @param settings values that replace the defaults or add keys; may be empty
     */
    public ConfigReader(final @NotNull Map<String, String> defaults, final @NotNull Properties settings) {
        final Map<String, String> merged = new HashMap<>(defaults);
        for (final String key : settings.stringPropertyNames()) {
            merged.put(key, settings.getProperty(key).trim());
        }
        this.values = merged;
    }

    /**
     * The settings laid over {@link ConfigurationDefaults#defaults}.
     */
    public ConfigReader(final @NotNull Properties settings) {
        this(ConfigurationDefaults.defaults, settings);
    }

    /**
     * Only the defaults.
     */
    public ConfigReader() {
        this(new Properties());
    }

    /**
     * Reads a settings file in the plain properties format (key=value a line) and lays it over
     * {@link ConfigurationDefaults#defaults}. A file that does not exist leaves the defaults.
     */
    public static @NotNull ConfigReader fromFile(final @NotNull File settingsFile) throws IOException {
        final Properties settings = new Properties();
        if (settingsFile.isFile()) {
            try (final InputStream in = Files.newInputStream(settingsFile.toPath())) {
                settings.load(in);
            }
        }
        return new ConfigReader(settings);
    }

    /**
     * @return the text value of the key, or null if neither the defaults nor the settings hold it
     */
    public @Nullable String getString(final @NotNull String key) {
        return values.get(key);
    }

    public @Nullable String getProperty(final @NotNull String key) {
        return getString(key);
    }

    public int getInt(final @NotNull String key) {
        return Integer.parseInt(required(key));
    }

    public int getInteger(final @NotNull String key) {
        return getInt(key);
    }

    public int readInt(final @NotNull String key) {
        return getInt(key);
    }

    public long getLong(final @NotNull String key) {
        return Long.parseLong(required(key));
    }

    public long readLong(final @NotNull String key) {
        return getLong(key);
    }

    public double getDouble(final @NotNull String key) {
        return Double.parseDouble(required(key));
    }

    public boolean getBoolean(final @NotNull String key) {
        return Boolean.parseBoolean(required(key));
    }

    public boolean isEnabled(final @NotNull String key) {
        return getBoolean(key);
    }

    private @NotNull String required(final @NotNull String key) {
        final String value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No value and no default for setting '" + key + "'");
        }
        return value;
    }
}
