/*
 * A cluster message carrying only the numeric id of an export, typed DataExportDeleteRequest.
 */
package dataexport;

import request.ClusterMessage;

public class DataExportDeleteRequest implements ClusterMessage {

    private final long exportId;

    public DataExportDeleteRequest(long exportId){
        this.exportId = exportId;
    }

    @Override
    public String getRequestType() {
        return "DataExportDeleteRequest";
    }

    public long getExportId() {
        return exportId;
    }
}
