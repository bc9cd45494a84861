/*
 * Declares the JAX-RS contract for listing, inspecting, creating and restoring backups. An
 * implementing class supplies the behaviour, while the annotations here fix the paths, the HTTP
 * methods and the OpenAPI description. Every method returns void and takes a @Suspended
 * AsyncResponse. The request thread is therefore released, and the implementation must finish each
 * call by resuming that response, typically from an asynchronous callback. Success bodies are
 * documented as BackupList for the collection and BackupWrapper for a single backup, and every
 * documented error body uses ApiErrors. The two per-id methods accept a nullable path id, so
 * rejecting a blank or absent id is left to the implementation.
 */
package app.rest.management;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.annotations.Described;
import app.annotations.Labelled;
import app.common.ApiErrors;
import backup4.BackupList;
import backup4.BackupWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;

@Path("/api/v1/management/backups")
@Tag(
        name = "Backup & Restore",
        description = "These endpoints can be used to create, download, inspect and restore backups created by Brokerix.\n\n" +
                "More information about the backup and restore capabilities of Brokerix can be found in the " +
                "[Brokerix documentation](https://www.brokerix.example/docs/latest/user-guide/backup-restore.html).\n\n" +
                "### Backup Requirements\n" +
                "Some prerequisites are necessary to create a backup or restore from a backup:\n\n" +
                "- All Brokerix nodes have at least version 4.4.0\n" +
                "- Only one backup/restore can be executed at the same time\n\n" +
                "### Export Requirements\n" +
                "The following requirements are necessary to successfully create a backup:\n\n" +
                "- All Brokerix nodes have at least 1GB of free disk space\n" +
                "- No cluster topology changes occur during the export. The backup is aborted when the topology changes to avoid inconsistent data in the backup.\n\n\n" +
                "### Restore Requirements\n\n" +
                "The requirements to successfully restore data from a backup are:\n\n" +
                "- A clean Brokerix deployment. This means that no clients must be connected and no persistent data exists on every Brokerix node. The import will not " +
                "start if there is data available in your cluster.\n" +
                "- Message data used by Extensions are only restored if the corresponding extension is already started before the restore is started."
)
public interface BackupApi {

    // Handles GET on the base path and answers with a BackupList whose items array holds one
    // object per known backup, or an empty array when none are known. In the examples, bytes
    // appears only on the completed entry and failReason only on the failed one, so those fields
    // depend on state. The only documented error is 503, for the cluster version check. There is
    // no 400 or 404, because the call takes no identifier. @Produces fixes JSON with a UTF-8
    // charset for the success body.
    @GET
    @Labelled(value = "management.backups.get")
    @Produces("application/json; charset=UTF-8")
    @Described("4.4.0")
    @Operation(
            summary = "List all available backups",
            operationId = "getAllBackups",
            description = "Lists all available backups with their current state.\n\n" +
                    "This endpoint can be used to get an overview over all backups that are in progress or can be restored.\n\n" +
                    "Canceled or failed backups are included in the results for up to 1 hour after they have been requested.\n\n" +
                    "This endpoint requires at least Brokerix version 4.4.0. on all cluster nodes.",
            tags = "Backup & Restore",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = BackupList.class),
                                    examples = {
                                            @ExampleObject(
                                                    name = "multiple-results",
                                                    summary = "Multiple results in different states",
                                                    description = "Example response with one stored backup and one backup that is currently in progress.",
                                                    value = "{\n" +
                                                            "  \"items\": [\n" +
                                                            "    {\n" +
                                                            "      \"id\": \"20200506-081317\",\n" +
                                                            "      \"createdAt\": \"2020-05-06T08:13:17Z\",\n" +
                                                            "      \"bytes\": 85550653,\n" +
                                                            "      \"state\": \"COMPLETED\"\n" +
                                                            "    },\n" +
                                                            "    {\n" +
                                                            "      \"id\": \"20201006-1902318\",\n" +
                                                            "      \"createdAt\": \"2020-05-06T08:13:17Z\",\n" +
                                                            "      \"state\": \"IN_PROGRESS\"\n" +
                                                            "    },\n" +
                                                            "    {\n" +
                                                            "      \"id\": \"20201006-1902318\",\n" +
                                                            "      \"createdAt\": \"2020-05-06T08:13:17Z\",\n" +
                                                            "      \"state\": \"FAILED\",\n" +
                                                            "      \"failReason\": \"Another backup is already in progress.\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}"
                                            ),
                                            @ExampleObject(
                                                    name = "empty-results",
                                                    summary = "Empty result if no backups are known",
                                                    description = "Empty result if no backups are known.",
                                                    value = "{\n" +
                                                            "  \"items\": []\n" +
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
                    )
            }
    )
    void listBackups(@Suspended @NotNull final AsyncResponse response);

    // Handles GET /{backupId} and returns one backup inside a BackupWrapper, whose single backup
    // field has the same shape as a list item; callers can poll it to follow progress. backupId is
    // marked @Nullable even though the OpenAPI parameter says required. An implementation must
    // therefore check for null or blank itself and answer 400, as the param-missing example shows.
    // An unknown id is documented as 404. The result arrives through the suspended AsyncResponse
    // rather than a return value, and 503 covers cluster nodes below the minimum version named in
    // the description.
    @GET
    @Path("/{backupId}")
    @Labelled(value = "management.backups.backupId.get")
    @Produces("application/json; charset=UTF-8")
    @Described("4.4.0")
    @Operation(
            summary = "Get backup information",
            operationId = "getBackup",
            description = "Returns the information for a specific backup with its current state.\n\n" +
                    " This endpoint can be used to check the progress of a specific backup when it is being created or being restored.\n\n " +
                    " Canceled or failed backups are returned for up to 1 hour after the have been requested.\n\n" +
                    " This endpoint requires at least Brokerix version 4.4.0. on all cluster nodes.",
            tags = "Backup & Restore",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = BackupWrapper.class),
                                    examples = {
                                            @ExampleObject(
                                                    name = "get-example",
                                                    summary = "Example with a completed backup",
                                                    description = "Example response.",
                                                    value = "{\n" +
                                                            "  \"backup\": {\n" +
                                                            "    \"id\": \"20200506-081317\",\n" +
                                                            "    \"createdAt\": \"2020-05-06T08:13:17Z\",\n" +
                                                            "    \"bytes\": 85550653,\n" +
                                                            "    \"state\": \"COMPLETED\"\n" +
                                                            "  }\n" +
                                                            "}\n"
                                            )
                                    }
                            )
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
                                                    description = "Not found",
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
                    )
            }
    )
    void getBackup(@Parameter(name = "backupId", description = "The id of the backup.", required = true, in = ParameterIn.PATH) @PathParam("backupId") @Nullable final String backupId,
                   @Suspended @NotNull final AsyncResponse response);

    // Handles POST on the base path with no request body or parameters, and starts a new backup.
    // The documented 200 answer is a BackupWrapper for the new backup, shown still IN_PROGRESS, so
    // completion has to be followed through getBackup or listBackups. Because no id is taken,
    // there is no 400 or 404, and 503 for the version check is the only documented error. A backup
    // that fails later is not reported as an HTTP error here; the list example shows such a backup
    // as an entry in state FAILED with a failReason.
    @POST
    @Labelled(value = "management.backups.post")
    @Produces("application/json; charset=UTF-8")
    @Described("4.4.0")
    @Operation(
            summary = "Create a new backup",
            operationId = "createBackup",
            description = "Triggers the creation of a new backup.\n\n" +
                    "This endpoint requires at least Brokerix version 4.4.0. on all cluster nodes.",
            tags = "Backup & Restore",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = BackupWrapper.class),
                                    examples = {
                                            @ExampleObject(
                                                    name = "example",
                                                    summary = "Created backup that is currently in progress",
                                                    description = "Example response with in-progress backup.",
                                                    value = "{\n" +
                                                            "  \"backup\": {\n" +
                                                            "    \"id\": \"20201006-1902318\",\n" +
                                                            "    \"createdAt\": \"2020-05-06T08:13:17Z\",\n" +
                                                            "    \"state\": \"IN_PROGRESS\"\n" +
                                                            "  }\n" +
                                                            "}"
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
                    )
            }
    )
    void createBackup(@Suspended @NotNull final AsyncResponse response);

    // Handles POST /{backupId}, which shares its path with getBackup and differs only in HTTP
    // method, and starts restoring the stored backup with that id. The answer is documented as a
    // BackupWrapper for the affected backup, an unknown id as 404 and a missing id as 400. The
    // nullable-id contract is the same as in getBackup, so the implementation must reject a null
    // or blank id itself. The example returns state IN_PROGRESS, so the outcome of the restore is
    // read back later through getBackup on the same id.
    @POST
    @Path("/{backupId}")
    @Labelled(value = "management.backups.backupId.post")
    @Produces("application/json; charset=UTF-8")
    @Described("4.4.0")
    @Operation(
            summary = "Restore a new backup",
            operationId = "restoreBackup",
            description = "Triggers the restore of a stored backup.\n\n" +
                    "This endpoint requires at least Brokerix version 4.4.0. on all cluster nodes.",
            tags = "Backup & Restore",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = BackupWrapper.class),
                                    examples = {
                                            @ExampleObject(
                                                    name = "example",
                                                    summary = "Created backup that is currently in progress",
                                                    description = "Example response.",
                                                    value = "{\n" +
                                                            "  \"backup\": {\n" +
                                                            "    \"id\": \"20201006-1902318\",\n" +
                                                            "    \"createdAt\": \"2020-05-06T08:13:17Z\",\n" +
                                                            "    \"state\": \"IN_PROGRESS\"\n" +
                                                            "  }\n" +
                                                            "}"
                                            )
                                    }
                            )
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
                                                    description = "Example not found",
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
                    )
            }
    )
    void restoreBackup(@Parameter(name = "backupId", description = "The id of the backup.", required = true, in = ParameterIn.PATH) @PathParam("backupId") @Nullable final String backupId,
                       @Suspended @NotNull final AsyncResponse response);

}
