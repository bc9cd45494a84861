/*
 * Declares the JAX-RS contract for downloading a backup's file as raw bytes, under a base path
 * separate from the JSON backup endpoints. BackupFileResource implements it. The single method
 * receives the path id and a suspended AsyncResponse; success is an application/octet-stream body,
 * and every documented error is an ApiErrors JSON object. The operation joins the "Backup &
 * Restore" documentation group through its tags attribute, even though this interface declares no
 * @Tag of its own, so the group description comes from the @Tag declared elsewhere under that
 * name.
 */
package app.rest.management;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.annotations.Described;
import app.annotations.Labelled;
import app.common.ApiErrors;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;

@Path("/api/v1/management/files/backups")
public interface BackupFileApi {

    @GET
    @Path("/{backupId}")
    @Labelled(value = "management.files.backups.backupId.get")
    @Described("4.4.0")
    @Operation(
            summary = "Download a backup file",
            operationId = "downloadBackupFile",
            description = "Download a specific backup file. \n\n" +
                    " This endpoint returns the content of the backup file with the content-type `application/octet-stream`. \n\n" +
                    " Only backups in the states `COMPLETED`, `RESTORE_IN_PROGRESS`, `RESTORE_FAILED` or `RESTORE_COMPLETED` can be downloaded.\n\n" +
                    " This endpoint requires at least Brokerix version 4.4.0. on all cluster nodes.",
            tags = "Backup & Restore",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = @Content(mediaType = "application/octet-stream", schema = @Schema(type = "string", format = "binary"),
                                    examples = {@ExampleObject(description = "File download", name = "file-download", summary = "File download", value = "<raw data>")})
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Resource not found",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = {
                                            @ExampleObject(
                                                    name = "not-found",
                                                    summary = "Not found",
                                                    description = "Resource not found",
                                                    value = "{\n" +
                                                            "  \"errors\": [\n" +
                                                            "    {\n" +
                                                            "      \"title\": \"Resource not found\",\n" +
                                                            "      \"detail\": \"Resource with id 'my-resource-id' not found\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}"
                                            )
                                    }
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = {
                                            @ExampleObject(
                                                    name = "param-missing",
                                                    summary = "Required URL parameter missing",
                                                    description = "Bad request",
                                                    value = "{\n" +
                                                            "  \"errors\": [\n" +
                                                            "    {\n" +
                                                            "      \"title\": \"Required parameter missing\",\n" +
                                                            "      \"detail\": \"Required URL parameter 'parameterName' is missing\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}\n"
                                            )
                                    }
                            )
                    ),
                    @ApiResponse(
                            responseCode = "503",
                            description = "Not all cluster nodes at minimum version",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = {
                                            @ExampleObject(
                                                    name = "version-check-failed",
                                                    summary = "Version check failed",
                                                    description = "Version check failed",
                                                    value = "{\n" +
                                                            "  \"errors\": [\n" +
                                                            "    {\n" +
                                                            "      \"title\": \"Endpoint not active yet\",\n" +
                                                            "      \"detail\": \"Not all cluster nodes support this endpoint yet, please try again later\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}"
                                            )
                                    }
                            )
                    ),
                    @ApiResponse(
                            responseCode = "503",
                            description = "Cluster node not reachable during download",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = {
                                            @ExampleObject(
                                                    name = "temporarily-not-available",
                                                    summary = "Temporarily not available",
                                                    description = "The endpoint is temporarily not available",
                                                    value = "{\n" +
                                                            "  \"errors\": [\n" +
                                                            "    {\n" +
                                                            "      \"title\": \"The endpoint is temporarily not available\",\n" +
                                                            "      \"detail\": \"The endpoint is temporarily not available, please try again later\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}\n"
                                            )
                                    }
                            )
                    )
            }
    )
    void downloadBackupFile(@Parameter(name = "backupId", description = "The id of the backup.", required = true, in = ParameterIn.PATH) @PathParam("backupId") @Nullable String backupId,
                            @Suspended @NotNull AsyncResponse response);
}
