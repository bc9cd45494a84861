/*
 * Builds JAX-RS error responses, and every one of them goes through error. Error sets the status,
 * the JSON media type and an ApiErrors body holding a single ApiError of title and detail. The
 * other methods fix the status and title for a common case, and several are aliases that forward
 * to another builder and produce identical responses.
 */
package responses;

import app.common.ApiError;
import app.common.ApiErrors;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the REST API's error responses: the status with a JSON list of errors, each a title and
 * a detail.
 */
public final class ResponseFactory {

    private ResponseFactory() {
    }

    /**
     * A null detail is passed into the ApiError unchanged, which is what notFound() with no
     * arguments relies on.
     */
    public static @NotNull Response error(final int status, final @NotNull String title, final @Nullable String detail) {
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ApiErrors(new ApiError(title, detail)))
                .build();
    }

    public static @NotNull Response errorResponse(final int status, final @NotNull String title, final @Nullable String detail) {
        return error(status, title, detail);
    }

    public static @NotNull Response customError(final int status, final @NotNull String title, final @Nullable String detail) {
        return error(status, title, detail);
    }

    /**
     * 400 for a value the request may not carry.
     */
    public static @NotNull Response create(final @NotNull String detail) {
        // Produces the same response as badRequest: status 400 with the title "Parameter invalid".
        return badRequest(detail);
    }

    public static @NotNull Response badRequest(final @NotNull String detail) {
        return error(400, "Parameter invalid", detail);
    }

    public static @NotNull Response missingParameter(final @NotNull String parameter) {
        // The parameter name is quoted in the detail; for "page" it reads "Required URL parameter
        // 'page' is missing".
        return error(400, "Required parameter missing", "Required URL parameter '" + parameter + "' is missing");
    }

    public static @NotNull Response missingEntity(final @NotNull String entity) {
        return error(400, "Required request body missing", "Required request body parameter '" + entity + "' missing");
    }

    public static @NotNull Response notFound() {
        return error(404, "Resource not found", null);
    }

    public static @NotNull Response notFound(final @NotNull String resource, final @NotNull String id) {
        // For resource "Client" and id "a1", the detail reads "Client with id 'a1' not found".
        return error(404, "Resource not found", resource + " with id '" + id + "' not found");
    }

    public static @NotNull Response timeout(final @NotNull String detail) {
        return error(408, "Request timed out", detail);
    }

    public static @NotNull Response cancelled() {
        // A cancelled request is answered with 503, the same status as serviceUnavailable but with
        // a different title and detail.
        return error(503, "Request cancelled", "The request was cancelled");
    }

    public static @NotNull Response internalError(final @NotNull String detail) {
        return error(500, "Internal error", detail);
    }

    public static @NotNull Response internalServerError(final @NotNull String detail) {
        return internalError(detail);
    }

    public static @NotNull Response serverError(final @NotNull String detail) {
        return internalError(detail);
    }

    public static @NotNull Response serviceUnavailable() {
        return error(503, "Service not available", "The endpoint is not available yet");
    }
}
