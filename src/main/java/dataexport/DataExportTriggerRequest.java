/*
 * A cluster message carrying only the numeric id of the export it names, typed
 * DataExportTriggerRequest.
 */
package dataexport;

import request.ClusterMessage;

public class DataExportTriggerRequest implements ClusterMessage {

    private final long exportId;

    public DataExportTriggerRequest(long exportId){
        this.exportId = exportId;
    }

    @Override
    public String getRequestType() {
        return "DataExportTriggerRequest";
    }

    public long getExportId() {
        return exportId;
    }
}
