/*
 * A list of backups under an items key. It has no pagination links because it extends ItemPage
 * rather than LinkedPage.
 */
package backup4;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.common.ItemPage;

import java.util.List;

public class BackupList extends ItemPage<Backup> {

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public BackupList(final @JsonProperty(value = "items") @NotNull List<Backup> items) {
        super(items);
    }
}
