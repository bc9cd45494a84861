package app.licensing;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import model.License;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads license files. A license is accepted only once its file has been verified, and this
 * program holds no means to verify a license file: every file is refused with a log line, so no
 * license is ever loaded from disk and the trial license stays active.
 */
@Singleton
public class LicenseLoader {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(LicenseLoader.class);

    /**
     * @return the licenses of the given files that could be verified
     */
    public @NotNull List<License> load(final @NotNull List<File> files) {
        final List<License> licenses = new ArrayList<>();
        for (final File file : files) {
            final License license = load(file, 0);
            if (license != null) {
                licenses.add(license);
            }
        }
        return licenses;
    }

    /**
     * @return the license of the file, or null if the file is no readable file or cannot be
     * verified
     */
    public @Nullable License load(final @NotNull File file, final int mode) {
        if (!file.isFile() || !file.canRead()) {
            LOG.warn("License file {} cannot be read and is ignored.", file.getName());
            return null;
        }
        LOG.warn("License file {} cannot be verified and is ignored.", file.getName());
        return null;
    }
}
