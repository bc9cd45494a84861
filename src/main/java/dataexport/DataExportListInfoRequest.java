/*
 * A stateless cluster message typed DataExportListInfoRequest. The private constructor makes
 * INSTANCE the only instance.
 */
package dataexport;

import request.ClusterMessage;

public class DataExportListInfoRequest implements ClusterMessage {

    public static final DataExportListInfoRequest INSTANCE = new DataExportListInfoRequest();

    private DataExportListInfoRequest(){
        // nothing to do
    }

    @Override
    public String getRequestType() {
        return "DataExportListInfoRequest";
    }
}
