package app.rest.management;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.trace2.SeltaZaRequest;
import app.trace2.SeltaZaList;
import app.common.ApiErrors;
import app.annotations.Labelled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;

/**
 * Rest Resource to interact with Trace Recordings.
 */
@Path("/api/v1/management/trace-recordings")
@Tag(name = "Trace Recordings",
        description = "" +
                "A Trace Recording is a combination of filters which allows you to select messages of specific " +
                "clients or topics, which are logged to a file in a human readable format.\n" +
                "Each trace recording creates cluster-wide trace files that can be downloaded as a collective zip file.\n\n" +
                "You can log any MQTT message sent or received by the broker with a filter you apply. " +
                "A Filter can either be a client identifier or a topic. " +
                "Many filter combinations are possible. All filters are regular expressions.\n\n" +
                "These endpoints can be used to create, download, inspect, stop and delete trace recordings.\n\n" +
                "More information about the trace recording capabilities of HiveMQ " +
                "can be found in the [HiveMQ documentation](https://www.hivemq.com/docs/hivemq/latest/control-center/analytic.html#trace-recording).\n")
public interface SeltaZaResource2 {

    /**
     * Gets all trace recordings.
     *
     * @param asyncResponse asyncResponse is used to suspend the request. Resume or cancel the response.
     */
    @Labelled(value = "management.trace-recordings.get")
    @Operation(
            summary = "Get all trace recordings",
            operationId = "getAllTraceRecordings",
            description = "Lists all known trace recordings. \n\n" +
                    "Trace recordings can be in different states. These states are:\n" +
                    "- `SCHEDULED` if the start date for a trace recording is in the future\n" +
                    "- `STOPPED` if a trace recording has reached its end date or was stopped manually\n" +
                    "- `IN_PROGRESS` when the trace recording is currently ongoing\n" +
                    "- `ABORTED` if the trace recording was aborted by the server\n",
            tags = {"Trace Recordings"},
            responses = {
                    @ApiResponse(responseCode = "200", description = "Success",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = SeltaZaList.class),
                                    examples = @ExampleObject(
                                            name = "single-result",
                                            summary = "Single result",
                                            description = "Example response with one recording that is in progress.",
                                            value = "{\n" +
                                                    "  \"items\": [\n" +
                                                    "    {\n" +
                                                    "      \"name\": \"test\",\n" +
                                                    "      \"startAt\": \"2020-07-23T12:07:30.000Z\",\n" +
                                                    "      \"endAt\": \"2020-07-23T13:07:30.000Z\",\n" +
                                                    "      \"clientIdFilters\": [\n" +
                                                    "        {\n" +
                                                    "          \"regex\": \"client-[0-9]\"\n" +
                                                    "        }\n" +
                                                    "      ],\n" +
                                                    "      \"topicFilters\": [\n" +
                                                    "        {\n" +
                                                    "          \"regex\": \"topic/.*\"\n" +
                                                    "        }\n" +
                                                    "      ],\n" +
                                                    "      \"events\": [\n" +
                                                    "        \"MQTT_MESSAGE_CONNECT\",\n" +
                                                    "        \"MQTT_MESSAGE_DISCONNECT\"\n" +
                                                    "      ],\n" +
                                                    "      \"state\": \"IN_PROGRESS\"\n" +
                                                    "    }\n" +
                                                    "  ]\n" +
                                                    "}")))
            }
    )
    @GET
    void listTraceRecordings(@NotNull @Suspended AsyncResponse asyncResponse);


    /**
     * Creates a trace recording.
     *
     * @param seltaZa seltaZa object to create.
     * @param asyncResponse  asyncResponse is used to suspend the request. Resume or cancel the response.
     */
    @Labelled(value = "management.trace-recordings.seltaZa.post")
    @Operation(
            summary = "Create a trace recording",
            operationId = "createSeltaZa",
            description = "Creates a new trace recording. \n\n" +
                    " " +
                    "To create a trace recording you must specify a name, start date, end date, a set of " +
                    "filters and the desired packets that should be traced.\n\n" +
                    "At least one client or topic filter and at least one packet is required to create a trace recording.\n\n" +
                    "The client and topic filters can be " +
                    "[regular expressions](https://www.hivemq.com/docs/hivemq/4.3/control-center/analytic.html#regular-expressions).",

            tags = {"Trace Recordings"},
            requestBody = @RequestBody(
                    description = "The trace recording to create",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = SeltaZaRequest.class),
                            examples = @ExampleObject(
                                    name = "simple-query",
                                    summary = "Simple query",
                                    description = "A sample trace recording with a duration of 1 hour, tracing one client, topic filter and CONNECT events.",
                                    value = "{\n" +
                                            "  \"seltaZa\": {\n" +
                                            "    \"name\": \"test\",\n" +
                                            "    \"startAt\": \"2020-07-23T12:07:30.000Z\",\n" +
                                            "    \"endAt\": \"2020-07-23T13:07:30.000Z\",\n" +
                                            "    \"clientIdFilters\": [\n" +
                                            "      {\n" +
                                            "        \"regex\": \"client-[0-9]\"\n" +
                                            "      }\n" +
                                            "    ],\n" +
                                            "    \"topicFilters\": [\n" +
                                            "      {\n" +
                                            "        \"regex\": \"topic/.*\"\n" +
                                            "      }\n" +
                                            "    ],\n" +
                                            "    \"events\": [\n" +
                                            "      \"MQTT_MESSAGE_CONNECT\"\n" +
                                            "    ]\n" +
                                            "  }\n" +
                                            "}"))),
            responses = {
                    @ApiResponse(responseCode = "201", description = "Success",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = SeltaZaRequest.class),
                                    examples = @ExampleObject(
                                            name = "simple-query-result",
                                            summary = "Simple query - result",
                                            description = "Response from the server after it " +
                                                    "created the trace recording. Includes the resulting current state " +
                                                    "of the recording.",
                                            value = "{\n" +
                                                    "  \"seltaZa\": {\n" +
                                                    "    \"name\": \"test\",\n" +
                                                    "    \"startAt\": \"2020-07-23T12:07:30.000Z\",\n" +
                                                    "    \"endAt\": \"2020-07-23T13:07:30.000Z\",\n" +
                                                    "    \"clientIdFilters\": [\n" +
                                                    "      {\n" +
                                                    "        \"regex\": \"test\"\n" +
                                                    "      }\n" +
                                                    "    ],\n" +
                                                    "    \"topicFilters\": [\n" +
                                                    "      {\n" +
                                                    "        \"regex\": \"test-topic\"\n" +
                                                    "      }\n" +
                                                    "    ],\n" +
                                                    "    \"events\": [\n" +
                                                    "      \"MQTT_MESSAGE_CONNECT\"\n" +
                                                    "    ],\n" +
                                                    "    \"state\": \"IN_PROGRESS\"\n" +
                                                    "  }\n" +
                                                    "}"))),
                    @ApiResponse(responseCode = "400", description = "Bad request",
                            content = @Content(mediaType = "application/json",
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
                                                            "}\n"),
                                            @ExampleObject(
                                                    name = "body-param-missing",
                                                    summary = "Required body entity parameter missing",
                                                    description = "Bad request",
                                                    value = "{\n" +
                                                            "  \"errors\": [\n" +
                                                            "    {\n" +
                                                            "      \"title\": \"Required parameter missing\",\n" +
                                                            "      \"detail\": \"Required body entity parameter is missing\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}\n"),
                                            @ExampleObject(
                                                    name = "invalid-resource",
                                                    summary = "Invalid resource",
                                                    description = "Bad request",
                                                    value = "{\n" +
                                                            "  \"errors\": [\n" +
                                                            "    {\n" +
                                                            "      \"title\": \"Invalid resource\",\n" +
                                                            "      \"detail\": \"The fields {name, events, startAt, endAt} must be specified at creation\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}\n")
                                    })),
            }
    )
    @POST
    @Consumes(value = "application/json")
    @Produces(value = "application/json")
    void createSeltaZa(@Parameter(
                                      name = "seltaZa",
                                      description = "The trace recording to create.",
                                      required = true,
                                      in = ParameterIn.DEFAULT) @Nullable SeltaZaRequest seltaZa,
                              @NotNull @Suspended AsyncResponse asyncResponse);

    /**
     * Delete Trace Recording with name.
     *
     * @param seltaZaId Id of Trace recording, which should be removed
     * @param asyncResponse    asyncResponse is used to suspend the request. Resume or cancel the response.
     */
    @Labelled(value = "management.trace-recordings.seltaZaId.delete")
    @Operation(
            summary = "Delete a trace recording",
            operationId = "deleteSeltaZa",
            description = "Deletes an existing trace recording. \n\n " +
                    "",

            tags = {"Trace Recordings"},
            responses = {
                    @ApiResponse(responseCode = "204",
                            description = "Success, no response body"),
                    @ApiResponse(responseCode = "400", description = "Bad request",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(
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
                                                    "}\n"))),
                    @ApiResponse(responseCode = "404", description = "Resource not found",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(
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
                                                    "}")

                            ))
            }
    )
    @DELETE
    @Path(value = "/{seltaZaId}")
    void deleteSeltaZa(@Parameter(
                                      name = "seltaZaId",
                                      description = "The name of the trace recording to delete.",
                                      required = true,
                                      in = ParameterIn.PATH) @PathParam(value = "seltaZaId") @Nullable String seltaZaId,
                              @NotNull @Suspended AsyncResponse asyncResponse);


    /**
     * Patches a Trace Recording.
     * <p>
     * [name, startAt, endAt] cannot be changed.
     * <p>
     * Only the trace recording state can be set to "STOPPED", changes to other fields are ignored.
     *
     * @param seltaZa     data to overwrite the current trace recording.
     * @param seltaZaName Name of the trace recording to be patched.
     * @param asyncResponse      AsyncResponse is used to suspend the request. Resume or cancel the response.
     */
    @Labelled(value = "management.trace-recordings.seltaZa.patch")
    @Operation(
            summary = "Stop a trace recording.",
            operationId = "stopSeltaZa",
            description = "Stops an existing trace recording.\n\n" +
                    "Only the state of the trace recording can be set to `STOPPED` with this endpoint, " +
                    "changes to other fields are ignored.",
            tags = {"Trace Recordings"},
            requestBody = @RequestBody(
                    description = "The trace recording to change",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = SeltaZaRequest.class),
                            examples = @ExampleObject(
                                    name = "stop-query",
                                    summary = "Stop query",
                                    description = "Request to stop a trace recording by defining its state as STOPPED.",
                                    value = "{\n" +
                                            "  \"seltaZa\": {\n" +
                                            "    \"state\": \"STOPPED\"\n" +
                                            "  }\n" +
                                            "}"))),
            responses = {
                    @ApiResponse(responseCode = "200", description = "Success",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(
                                            implementation = SeltaZaRequest.class,
                                            description = "The patched resource"),
                                    examples = @ExampleObject(
                                            name = "stop-response",
                                            summary = "Stop query - response",
                                            description = "A stopped trace recording returned after a stop query was sent.",
                                            value = "{\n" +
                                                    "  \"seltaZa\": {\n" +
                                                    "    \"name\": \"test\",\n" +
                                                    "    \"startAt\": \"2020-07-23T12:07:30.000Z\",\n" +
                                                    "    \"endAt\": \"2020-07-23T13:07:30.000Z\",\n" +
                                                    "    \"clientIdFilters\": [\n" +
                                                    "      {\n" +
                                                    "        \"regex\": \"test\"\n" +
                                                    "      }\n" +
                                                    "    ],\n" +
                                                    "    \"topicFilters\": [\n" +
                                                    "      {\n" +
                                                    "        \"regex\": \"test-topic\"\n" +
                                                    "      }\n" +
                                                    "    ],\n" +
                                                    "    \"events\": [\n" +
                                                    "      \"MQTT_MESSAGE_CONNECT\"\n" +
                                                    "    ],\n" +
                                                    "    \"state\": \"STOPPED\"\n" +
                                                    "  }\n" +
                                                    "}"))),
                    @ApiResponse(responseCode = "400", description = "Bad request",
                            content = @Content(mediaType = "application/json",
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
                                                            "}\n"),
                                            @ExampleObject(
                                                    name = "body-param-missing",
                                                    summary = "Required body entity parameter missing",
                                                    description = "Bad request",
                                                    value = "{\n" +
                                                            "  \"errors\": [\n" +
                                                            "    {\n" +
                                                            "      \"title\": \"Required parameter missing\",\n" +
                                                            "      \"detail\": \"Required body entity parameter is missing\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}\n"),
                                            @ExampleObject(
                                                    name = "invalid-resource",
                                                    summary = "Invalid resource",
                                                    description = "Bad request",
                                                    value = "{\n" +
                                                            "  \"errors\": [\n" +
                                                            "    {\n" +
                                                            "      \"title\": \"Invalid resource\",\n" +
                                                            "      \"detail\": \"The fields {name, events, startAt, endAt} must be specified at creation\"\n" +
                                                            "    }\n" +
                                                            "  ]\n" +
                                                            "}\n")
                                    })),
                    @ApiResponse(responseCode = "404", description = "Resource not found",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(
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
                                                    "}")

                            ))
            }
    )
    @PATCH
    @Consumes(value = "application/json")
    @Produces(value = "application/json")
    @Path(value = "/{seltaZaId}")
    void stopSeltaZa(@Parameter(name = "seltaZa",
                    required = true,
                    in = ParameterIn.DEFAULT) @Nullable SeltaZaRequest seltaZa,
            @Parameter(name = "seltaZaId",
                    description = "The name of the trace recording to patch/stop.",
                    required = true,
                    in = ParameterIn.PATH) @PathParam(value = "seltaZaId") @Nullable String seltaZaName,
            @NotNull @Suspended AsyncResponse asyncResponse);


}
