/*
 * Holds one ImportStatus in a final field. Unlike the requests around it, it is not a cluster
 * message and has no request type.
 */
package dataexport;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup4.ImportStatus;

public class DataImportHolder {

    @NotNull
    private final ImportStatus dataImport;

    public DataImportHolder(@NotNull ImportStatus dataImport){
        this.dataImport = dataImport;
    }

    public @NotNull ImportStatus getDataImport() {
        return dataImport;
    }
}
