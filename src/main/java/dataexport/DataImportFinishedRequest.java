/*
 * A cluster message typed DataImportFinishedRequest that carries an ImportStatus in a final field.
 * The NotNull annotation states the contract, but the constructor does not check it.
 */
package dataexport;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup4.ImportStatus;
import request.ClusterMessage;

public class DataImportFinishedRequest implements ClusterMessage {

    @NotNull
    private final ImportStatus importResult;

    public DataImportFinishedRequest(@NotNull ImportStatus importResult){
        this.importResult = importResult;
    }

    @Override
    public @NotNull String getRequestType() {
        return "DataImportFinishedRequest";
    }

    public @NotNull ImportStatus getImportResult() {
        return importResult;
    }
}
