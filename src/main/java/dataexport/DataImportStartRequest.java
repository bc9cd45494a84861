/*
 * A cluster message carrying an import path string exactly as given, typed DataImportStartRequest.
 * The path is neither checked nor normalised here.
 */
package dataexport;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

public class DataImportStartRequest implements ClusterMessage {

    @NotNull
    private final String importPath;

    public DataImportStartRequest(@NotNull String importPath){
        this.importPath = importPath;
    }

    @Override
    public @NotNull String getRequestType() {
        return "DataImportStartRequest";
    }

    public @NotNull String getImportPath() {
        return importPath;
    }
}
