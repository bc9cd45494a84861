/*
 * A stateless cluster message typed DataExportCancelRequest. The private constructor leaves
 * INSTANCE as the only instance.
 */
package dataexport;

import request.ClusterMessage;

public class DataExportCancelRequest implements ClusterMessage {

    public static final DataExportCancelRequest INSTANCE = new DataExportCancelRequest();

    private DataExportCancelRequest(){
        // nothing to do
    }

    @Override
    public String getRequestType() {
        return "DataExportCancelRequest";
    }
}
