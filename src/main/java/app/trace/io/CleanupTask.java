/*
 * Shutdown hook that runs at medium priority and deletes the whole temporary folder through
 * TempFileStore.deleteAll.
 */
package app.trace.io;

import shutdown.ShutdownHook;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupTask implements ShutdownHook {

	private static final Logger LOG = LoggerFactory.getLogger(CleanupTask.class);

	@NotNull
	private final Provider<TempFileStore> storeProvider;

	@Inject
	public CleanupTask(@NotNull final Provider<TempFileStore> storeProvider) {
		this.storeProvider = storeProvider;
	}

	@Override
	@NotNull
	public String name() {
		return "Temporary Files Cleanup";
	}

	@NotNull
	@Override
	public ShutdownPriority priority() {
		return ShutdownPriority.MEDIUM;
	}

	@Override
	public void run() {

		if (LOG.isTraceEnabled()) {
			LOG.trace("Cleaning up temporary folders");
		}

		try {
			storeProvider.get().deleteAll();
		} catch (final IOException e) {
			LOG.info("HiveMQ could not delete its temporary folders. These folders will be " + "deleted on next startup");
			if (LOG.isDebugEnabled()) {
				LOG.debug("Original Exception: ", e);
			}
		}
	}
}
