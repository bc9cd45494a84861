/*
 * A stateless cluster message typed DataExportListRequest, and its private constructor leaves
 * INSTANCE as the sole instance.
 */
package dataexport;

import request.ClusterMessage;

public class DataExportListRequest implements ClusterMessage {

    public static final DataExportListRequest INSTANCE = new DataExportListRequest();

    private DataExportListRequest(){
        // nothing to do
    }

    @Override
    public String getRequestType() {
        return "DataExportListRequest";
    }
}
