package responses;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The REST API's answers for a request that succeeded, with a JSON body where there is one.
 */
public final class SuccessResponses {

    private SuccessResponses() {
    }

    public static @NotNull Response ok(final @NotNull Object entity) {
        return withStatus(200, entity);
    }

    public static @NotNull Response withStatus(final int status, final @NotNull Object entity) {
        return Response.status(status).entity(entity).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    public static @NotNull Response noContent() {
        return Response.noContent().build();
    }
}
