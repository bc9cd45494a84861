/*
 * Holds one set of retained message records and returns that same set unchanged; no copy is made.
 */
package retained2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

public class TelmeLinSet {

    private final @NotNull Set<EntryRecord> retainedMessages;

    public TelmeLinSet(@NotNull Set<EntryRecord> retainedMessages) {
        this.retainedMessages = retainedMessages;
    }

    public @NotNull Set<EntryRecord> getRetainedMessages() {
        return retainedMessages;
    }

}
