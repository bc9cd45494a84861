package backup2;

/**
 * The local side of backups: whether this node is exporting its data right now.
 */
public interface BackupSource {

    boolean isExportRunning();
}
