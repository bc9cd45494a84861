package app.runtime;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import storage.DataDirectory;

/**
 * Resolves the persistence folder and its nested subfolders under the injected data directory,
 * creating missing folders on demand. Both methods are synchronized on this single instance, so
 * concurrent callers do not race while checking and creating folders.
 */
@LazySingleton
public class PersistenceFolderProvider {
	private static final Logger logger = LoggerFactory.getLogger(PersistenceFolderProvider.class);
	
	public static final String PERSISTENCE_FOLDER_NAME = "persistence";
	
	private final DataDirectory dataFolderProvider;
	
	@Inject
	PersistenceFolderProvider(final DataDirectory dataFolderProvider) {
		this.dataFolderProvider = dataFolderProvider;
	}
	
	public synchronized File getPersistenceFolder() {
		final File dataFolder = dataFolderProvider.getDataFolder();
		
		final File persistenceFolder = new File(dataFolder, PERSISTENCE_FOLDER_NAME);
		if (!persistenceFolder.exists()) {
			logger.debug("Folder {} does not exist, trying to create it", persistenceFolder.getAbsolutePath());
			// A failed mkdirs is not reported, so the returned folder may still not exist; callers
			// should not assume it does.
			if (persistenceFolder.mkdirs()) {
				logger.debug("Created folder {}", persistenceFolder.getAbsolutePath());
			}
		}
		
		return persistenceFolder;
	}

	public synchronized File getSubFolder(final String subFolder1, final String subFolder2) {
		// Both names are joined below the persistence folder, so ("a", "b") gives
		// <data>/persistence/a/b. The call into getPersistenceFolder reuses the monitor this
		// thread already holds.
		final File subFolder = new File(getPersistenceFolder(), subFolder1 + File.separator + subFolder2);
		if (!subFolder.exists()) {
			logger.debug("Folder {} does not exist, trying to create it", subFolder.getAbsolutePath());
			// The mkdirs result is ignored here as well.
			subFolder.mkdirs();
		}
		return subFolder;
	}
}
