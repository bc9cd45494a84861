/*
 * Adds compression progress events to the SnapshotCallback contract.
 */
package app.trace.popup;

import labels.RankedEntry;
import ui.common.SnapshotCallback;

public interface ZipProgressListener extends SnapshotCallback {

    void onCompressProgress(RankedEntry popupEvent);
}
