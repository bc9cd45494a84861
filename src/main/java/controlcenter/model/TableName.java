package controlcenter.model;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

// Event carrying a table name.
public class TableName implements ControlCenterSubject {
    @NotNull
    private final String tableName;

    /**
     * A null table name throws NullPointerException; an empty name is accepted.
     */
    public TableName(@NotNull final String tableName) {
        Preconditions.checkNotNull(tableName, "table name must not be null");
        this.tableName = tableName;
    }

    public @NotNull
    String getTableName() {
        return tableName;
    }
}
