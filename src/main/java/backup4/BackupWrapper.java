/*
 * Wraps one Backup under a backup key, giving JSON such as {"backup":{...}}; the creator binds
 * that key by name and stores the value as given.
 */
package backup4;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class BackupWrapper {

    @JsonProperty("backup")
    private final @NotNull Backup backup;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public BackupWrapper(final @JsonProperty(value = "backup") @NotNull Backup backup) {
        this.backup = backup;
    }

    public @NotNull Backup getBackup() {
        return backup;
    }
}
