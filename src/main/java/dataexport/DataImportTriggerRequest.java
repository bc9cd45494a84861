/*
 * A stateless cluster message typed DataImportTriggerRequest, and its private constructor keeps
 * INSTANCE as the sole instance.
 */
package dataexport;

import request.ClusterMessage;

public class DataImportTriggerRequest implements ClusterMessage {

    public static final DataImportTriggerRequest INSTANCE = new DataImportTriggerRequest();

    private DataImportTriggerRequest(){
        // nothing to do
    }

    @Override
    public String getRequestType() {
        return "DataImportTriggerRequest";
    }
}
