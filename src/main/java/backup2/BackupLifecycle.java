package backup2;

import transfer.DataGrid;

/**
 * Collects backup files from the node that holds them, chunk by chunk.
 */
public interface BackupLifecycle extends DataGrid {
}
