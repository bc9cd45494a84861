package app.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import startup.FatalStartupException;

/**
 * A {@link PersistenceBackup} moves the persistence (and metadata) of a cluster node to a backup folder.
 * Nodes must not join a running cluster with their stored persistent data, as this would lead to
 * inconsistency. In order to intentionally keep the state, the statefulCluster system property
 * has to be set to `true`.
 */
public class PersistenceBackup {
    private static final Logger logger = LoggerFactory.getLogger(PersistenceBackup.class);

    public static final String STATEFUL_CLUSTER_PROPERTY = "statefulCluster";
    public static final String PERSISTENCE_FOLDER = "persistence";
    public static final String METADATA_FOLDER = "metadata";
    public static final String CLUSTER_BACKUP_FOLDER = "cluster-backup";
    public static final String BACKUP_PREFIX = "backup_";
    private static final String joinConflictMessage = "Joining a running Cluster with persistent data would lead to inconsistency." +
            " Please move or remove the data/persistence folder manually. \n" +
            "In case this is the first node of the cluster and the cluster is supposed to start with existing data, execute the stateful-cluster.sh script.";

    public static void backupPersistence(final File dataDirectory) {
        //Check if node is configured for a stateful cluster.
        final String statefulClusterProperty = System.getProperty(STATEFUL_CLUSTER_PROPERTY);

        // Boolean.parseBoolean accepts only "true", in any case. Any other value still moves the
        // data away.
        if (statefulClusterProperty != null && Boolean.parseBoolean(statefulClusterProperty)) {
            //if the node is configured for a stateful cluster, we skip the backup.
            return;
        }

        try {
            final File dataPersistenceDirectory = new File(dataDirectory, PERSISTENCE_FOLDER);

            if (!dataPersistenceDirectory.exists()) {
                //nothing to back up
                return;
            }

            //make sure cluster-backup exists
            final File clusterBackupsDir = new File(dataDirectory, CLUSTER_BACKUP_FOLDER);
            ensureDirectory(clusterBackupsDir);

            // Free space is checked before anything moves, so a shortfall stops startup with the
            // data still in place.
            final long spaceInBackupFolder = clusterBackupsDir.getFreeSpace();
            final long spaceUsedInPersistenceFolder = FileUtils.sizeOfDirectory(dataPersistenceDirectory);

            //make sure there is enough space left
            if (spaceUsedInPersistenceFolder > spaceInBackupFolder) {
                logger.error("There is not enough space left on the device to safely move the persistence folder.\n" + joinConflictMessage);
                // Startup stops here instead of joining the cluster with stale persistent data.
                throw new FatalStartupException(false);
            }

            //make directory for the backup
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
            final File backupDirectory = new File(clusterBackupsDir, BACKUP_PREFIX + dateFormat.format(new Date()));
            // mkdir does not create parents. This only works because clusterBackupsDir was created
            // first.
            ensureDirectory(backupDirectory);

            //move persistence
            final File persistenceBackupDir = new File(backupDirectory, PERSISTENCE_FOLDER);
            Files.move(dataPersistenceDirectory.toPath(), persistenceBackupDir.toPath(), StandardCopyOption.REPLACE_EXISTING);

            //move metadata if existing
            final File dataMetadataDirectory = new File(dataDirectory, METADATA_FOLDER);
            // Metadata is optional. Only the persistence folder has to exist for a backup to run.
            if (dataMetadataDirectory.exists()) {
                final File metadataBackupDir = new File(backupDirectory, METADATA_FOLDER);
                Files.move(dataMetadataDirectory.toPath(), metadataBackupDir.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Old backups are deleted only after the new backup is in place. Afterwards only the
            // newest backup directory remains, and plain files are left alone.
            try {
                final File[] allOldBackups = clusterBackupsDir.listFiles();
                if (allOldBackups != null) {
                    for (final File oldBackupDir : allOldBackups) {
                        if (oldBackupDir.isDirectory() && !oldBackupDir.getName().equals(backupDirectory.getName())) {
                            FileUtils.deleteDirectory(oldBackupDir);
                        }
                    }
                }
            } catch (final IOException e) {
                //we do not throw a exception, but warn the user, we still have a backup, but can not delete old backups from disk.
                logger.warn("Could not remove old backups in data/" + CLUSTER_BACKUP_FOLDER + ".", e.getMessage());

            }
        } catch (final IOException e) {
            // A failed move in any step is fatal, so the node never starts with half-moved data.
            logger.error("The persistence folder could not be moved ({}).\n{}", e.getMessage(), joinConflictMessage);
            logger.debug("Original Exception: ", e);
            throw new FatalStartupException(false);
        }
    }

    private static void ensureDirectory(final File directory) {
        if (!directory.exists()) {
            directory.mkdir();
        }
    }
}
