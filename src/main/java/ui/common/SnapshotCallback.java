/*
 * Callback with one hook for a created MeasuredName and one for an updated RankedItem.
 */
package ui.common;

import labels.MeasuredName;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import labels.RankedItem;

public interface SnapshotCallback {

    void handleCreated(@NotNull MeasuredName name);

    void handleUpdated(@NotNull RankedItem item);
}
