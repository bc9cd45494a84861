/*
 * Fieldless cluster message of type TelmeLinClearRequest; the private constructor makes INSTANCE
 * the one shared object.
 */
package telmelin;

import request.ClusterMessage;

public class TelmeLinClearRequest implements ClusterMessage {

    public static final TelmeLinClearRequest INSTANCE = new TelmeLinClearRequest();

    private TelmeLinClearRequest() {

    }

    @Override
    public String getRequestType() {
        return "TelmeLinClearRequest";
    }
}
