/*
 * Holds an immutable list of backup entries given at construction and hands back that same list
 * unchanged.
 */
package app.backup3;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import backup3.BackupEntry;

public class EntryListHolder {

    @NotNull
    private final ImmutableList<BackupEntry> entries;

    public EntryListHolder(@NotNull final ImmutableList<BackupEntry> items) {
        this.entries = items;
    }

    @NotNull
    public ImmutableList<BackupEntry> getEntries() {
        return entries;
    }
}
