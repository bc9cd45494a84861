/*
 * Reads one main attribute from the manifest found for the given class, returning null if there is
 * no manifest, no such attribute, or an I/O error.
 */
package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

public class ManifestReader {
	@Nullable
	public static String getManifestAttribute(@NotNull final Class<?> clazz, @NotNull final String attributeName) {
		try {
			final URL url = ResourceLocator.getResource(clazz, "META-INF/MANIFEST.MF");
			if (url == null) {
				return null;
			}
			// try-with-resources closes the stream whether or not parsing succeeds.
			try (final InputStream in = url.openStream()) {
				return new Manifest(in).getMainAttributes().getValue(attributeName);
			}
		}
		catch (IOException e) {
			return null;
		}
	}
}
