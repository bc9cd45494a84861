/*
 * Holds an immutable set of backup information records given at construction and returns that same
 * set from its only getter.
 */
package app.backup3;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import backup3.BackupInformation;

public class EntrySetHolder {

    @NotNull
    private final ImmutableSet<BackupInformation> items;

    public EntrySetHolder(@NotNull final ImmutableSet<BackupInformation> items) {
        this.items = items;
    }

    @NotNull
    public ImmutableSet<BackupInformation> getItems() {
        return items;
    }
}
