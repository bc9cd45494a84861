/*
 * Lets code abort a JAX-RS request with a prepared Response, which the runtime then returns to the
 * client.
 */
package rest.exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ResponseException extends WebApplicationException {

    public ResponseException(final @NotNull Response response){
        super(response);
    }
}
