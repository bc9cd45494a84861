/*
 * Declares the JAX-RS contract for downloading one trace recording by id under the management
 * files path, with OpenAPI annotations describing the 200, 404 and 400 replies. The method is
 * asynchronous: the path id, a suspended AsyncResponse and the servlet request are injected, and
 * an implementing resource resumes the response itself instead of returning a value. The example
 * JSON bodies show the error envelope shape, a list of objects with title and detail, that the
 * documented error replies use.
 */
package app.rest.management;

import app.annotations.Labelled;
import app.common.ApiErrors;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;

/**
 * Class-level path; the method path below appends the recording id, giving
 * /api/v1/management/files/trace-recordings/{seltaZaId}.
 */
@Path("/api/v1/management/files/trace-recordings")
@Tag(name = "Trace Recordings")
public interface SeltaZaApi {

    /**
     * GET on the id sub-path; the Labelled value names this endpoint as
     * management.files.trace-recordings.seltaZaId.get. The id parameter is nullable in the Java
     * signature even though the OpenAPI parameter is marked required, so implementations must
     * handle a null id themselves. The 200 reply is documented as a binary string body, and the
     * 400 example covers a missing URL parameter while the 404 example covers an unknown resource
     * id. Because the response is suspended, the documented status codes come from whatever the
     * implementation passes to resume, not from a return value.
     */
    @GET
    @Path("/{seltaZaId}")
    @Labelled("management.files.trace-recordings.seltaZaId.get")
    @Operation(summary = "Download a trace recording",
            operationId = "downloadSeltaZaFile",
            description = "Download a specific trace recording. \n\n " +
                    "This endpoint returns the content of the trace recording with the content-type `application/zip`. \n\n" +
                    "Only trace recordings in the states `IN_PROGRESS`, `STOPPED` and `ABORTED` can be downloaded.",
            tags = {"Trace Recordings"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = {@Content(mediaType = "application/zip", schema = @Schema(type = "string", format = "binary"), examples = {
                                    @ExampleObject(description = "File download", name = "file-download", summary = "File download", value = "<raw data>")
                            })}
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Resource not found",
                            content = {@Content(mediaType = "application/json", schema = @Schema(implementation = ApiErrors.class),
                                    examples = {
                                            @ExampleObject(description = "Resource not found", name = "not-found", summary = "Not found", value = ("{\n" +
                                                    "  \"errors\": [\n" +
                                                    "    {\n" +
                                                    "      \"title\": \"Resource not found\",\n" +
                                                    "      \"detail\": \"Resource with id 'my-resource-id' not found\"\n" +
                                                    "    }\n" +
                                                    "  ]\n" +
                                                    "}"))
                                    })}),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = {@Content(mediaType = "application/json", schema = @Schema(implementation = ApiErrors.class),
                                    examples = {
                                            @ExampleObject(description = "Bad request", name = "param-missing", summary = "Required URL parameter missing", value = "{\n" +
                                                    "  \"errors\": [\n" +
                                                    "    {\n" +
                                                    "      \"title\": \"Required parameter missing\",\n" +
                                                    "      \"detail\": \"Required URL parameter 'parameterName' is missing\"\n" +
                                                    "    }\n" +
                                                    "  ]\n" +
                                                    "}\n")
                                    })}
                    )
            }
    )
    void downloadSeltaZa(
            @Parameter(
                    name = "seltaZaId",
                    description = "The id of the trace recording.",
                    required = true,
                    in = ParameterIn.PATH
            ) final @PathParam("seltaZaId") @Nullable String seltaZaId,
            @Suspended final @NotNull AsyncResponse response,
            @Context final @NotNull HttpServletRequest request);
}
