/*
 * Declares a JAX-RS resource contract under one base path for MQTT clients: a paged listing,
 * per-client details, a connection-state check, a disconnect and a session invalidation. Every
 * method returns void and takes a suspended AsyncResponse. An implementing class therefore
 * receives the request and completes the call by resuming that response, possibly later and on
 * another thread. The routes for a single client are keyed by the {clientId} path segment. The
 * Swagger annotations only describe endpoints, status codes and example bodies for generated API
 * documentation; they neither validate input nor choose the response.
 */
package app.clients;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.client.ClientPage;
import app.client.ClientResponse;
import app.client.ClientStatus;
import app.common.ApiErrors;

import app.annotations.Described;
import app.annotations.InternalMarker;
import app.annotations.Labelled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;

@Path(value = MqttClientsApi.basePath)
@Tag(name = "MQTT Clients", description = "These endpoints can be used to inspect the MQTT clients that are known to HiveMQ.\n" +
        "\n" +
        "With millions of connected clients, keeping track of specific clients can become a challenge. The HiveMQ REST API provides endpoints to list and view all the MQTT clients known to HiveMQ. \n" +
        "Information about subscriptions, connection status, TLS, and more, offer detailed insights into every client.")
public interface MqttClientsApi {

    String basePath = "/api/v1/mqtt/clients";

    @GET
    @Labelled(value = "mqtt.clients.get")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @InternalMarker
    @Described(value = "4.4.0")
    @Operation(
            operationId = "getAllMqttClients",
            description = "Lists all client sessions (online and offline) known to the whole HiveMQ cluster.\n" +
                            "\n" +
                            "The result contains each client's client identifier. For more details about each client you can call the endpoints that have a clientId in their URL.\n" +
                            "\n" +
                            "This endpoint uses pagination with a cursor.\n" +
                            "The results are not sorted in any way, no ordering of any kind is guaranteed.\n" +
                            "\n" +
                            "This endpoint requires at least HiveMQ version 4.4.0. on all cluster nodes.",
            summary = "List all MQTT clients",
            tags = "MQTT Clients",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ClientPage.class),
                                    examples = {
                                            @ExampleObject(name = "single-result", summary = "Single result", description = "Example response with one known client.", value = "{\n" + "  \"items\": [\n" + "    {\n" + "      \"id\": \"client-12\"\n" + "    }\n" + "  ]\n" + "}"),
                                            @ExampleObject(name = "multiple-results-last-page", summary = "Multiple results, last page", description = "Example response with multiple clients. No more pages left.", value = "{\n" + "  \"items\": [\n" + "    {\n" + "      \"id\": \"client-12\"\n" + "    },\n" + "    {\n" + "      \"id\": \"client-5\"\n" + "    },\n" + "    {\n" + "      \"id\": \"client-32\"\n" + "    },\n" + "    {\n" + "      \"id\": \"my-client-id2\"\n" + "    },\n" + "    {\n" + "      \"id\": \"my-client-id\"\n" + "    }\n" + "  ]\n" + "}"),
                                            @ExampleObject(name = "multiple-results-pages-left", summary = "Multiple results, more pages left", description = "Example response with multiple clients. More pages left.", value = "{\n" + "  \"items\": [\n" + "    {\n" + "      \"id\": \"client-12\"\n" + "    },\n" + "    {\n" + "      \"id\": \"client-5\"\n" + "    },\n" + "    {\n" + "      \"id\": \"client-32\"\n" + "    },\n" + "    {\n" + "      \"id\": \"my-client-id2\"\n" + "    },\n" + "    {\n" + "      \"id\": \"my-client-id\"\n" + "    }\n" + "  ],\n" + "  \"_links\": {\n" + "    \"next\": \"/api/v1/mqtt/clients?cursor=a-MvelExpd5y0SrXBxDhBvnGmohbpzwGDQFdUyOYWBACqs1TgI4-cUo-A=&limit=5\"\n" + "  }\n" + "}"),
                                            @ExampleObject(name = "empty-results", summary = "Empty result if no clients are known", description = "Empty result if no clients are known.", value = "{\n" + "  \"items\": []\n" + "}\n")
                                    })},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "param-missing", summary = "Required URL parameter missing", description = "Bad request", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Required parameter missing\",\n" + "      \"detail\": \"Required URL parameter 'parameterName' is missing\"\n" + "    }\n" + "  ]\n" + "}\n"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "410",
                            description = "Cursor not valid anymore",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "cursor-invalid", summary = "The passed cursor is not valid anymore", description = "Cursor not valid anymore", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Cursor not valid anymore\",\n" + "      \"detail\": \"The passed cursor is not valid anymore, you can request this resource without a cursor to start from the beginning\"\n" + "    }\n" + "  ]\n" + "}"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "503",
                            description = "Not all cluster nodes at minimum version",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "version-check-failed", summary = "Version check failed", description = "Version check failed", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Endpoint not active yet\",\n" + "      \"detail\": \"Not all cluster nodes support this endpoint yet, please try again later\"\n" + "    }\n" + "  ]\n" + "}"))},
                            headers = {})
            }
    )
    void listClients(
            @Suspended
            @NotNull final AsyncResponse asyncResponse,
            @Parameter(
                    in = ParameterIn.QUERY,
                    name = "limit",
                    required = false,
                    description = "Specifies the page size for the returned results. Has to be between 50 and 2500. Default page size is 500."
            )
            @QueryParam(value = "limit")
            final int limit,
            @Parameter(
                    in = ParameterIn.QUERY,
                    name = "cursor",
                    required = false,
                    description = "The cursor that has been returned by the previous result page. Do not pass this parameter if you want to fetch the first page."
            )
            @QueryParam(value = "cursor")
            @Nullable
            String cursor);

    @GET
    @Path(value = "/{clientId}")
    @Labelled(value = "mqtt.clients.clientId.get")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(
            operationId = "getMqttClientDetails",
            description = "Returns detailed information for a specific client with it is current state.\n\n Including all session and connection information.\n" +
                            "If your client identifiers contain special characters, please make sure that the clientId is URL Encoded (a.k.a. percent-encoding, as in RFC 3986).",
            summary = "Get detailed client information",
            tags = "MQTT Clients",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ClientResponse.class),
                                    examples = {
                                            @ExampleObject(name = "offline-client", summary = "offline-client", description = "Offline client", value = "{\n" + "  \"client\": {\n" + "    \"id\": \"client-1\",\n" + "    \"connected\": false,\n" + "    \"sessionExpiryInterval\": 12345,\n" + "    \"messageQueueSize\": 543,\n" + "    \"willPresent\": false\n" + "  }\n" + "}\n"),
                                            @ExampleObject(name = "online-client", summary = "online-client", description = "Online client", value = "{\n" + "  \"client\": {\n" + "    \"id\": \"client-2\",\n" + "    \"connected\": true,\n" + "    \"sessionExpiryInterval\": 15000,\n" + "    \"connectedAt\": \"2020-07-20T14:59:50.580Z\",\n" + "    \"messageQueueSize\": 0,\n" + "    \"willPresent\": false,\n" + "    \"restrictions\": {\n" + "      \"maxMessageSize\": 268435460,\n" + "      \"maxQueueSize\": 1000,\n" + "      \"queuedMessageStrategy\": \"DISCARD\"\n" + "    },\n" + "    \"connection\": {\n" + "      \"keepAlive\": 60,\n" + "      \"mqttVersion\": \"MQTTv5\",\n" + "      \"connectedListenerId\": \"TCP Listener\",\n" + "      \"connectedNodeId\": \"bRIG4\",\n" + "      \"cleanStart\": true,\n" + "      \"sourceIp\": \"127.0.0.1\"\n" + "    }\n" + "  }\n" + "}\n"),
                                            @ExampleObject(name = "online-client-tls-proxy", summary = "online-client-tls-proxy", description = "Online client with TLS and Proxy Protocol enabled", value = "{\n" + "  \"client\": {\n" + "    \"id\": \"client-1\",\n" + "    \"connected\": true,\n" + "    \"sessionExpiryInterval\": 12345,\n" + "    \"connectedAt\": \"2020-07-17T14:47:59.704Z\",\n" + "    \"messageQueueSize\": 543,\n" + "    \"willPresent\": true,\n" + "    \"restrictions\": {\n" + "      \"maxMessageSize\": 20000\n" + "    },\n" + "    \"connection\": {\n" + "      \"keepAlive\": 120,\n" + "      \"mqttVersion\": \"3.1.1\",\n" + "      \"connectedListenerId\": \"Tcp Listener\",\n" + "      \"connectedNodeId\": \"node1\",\n" + "      \"username\": \"username\",\n" + "      \"password\": \"cGFzc3dvcmQ=\",\n" + "      \"cleanStart\": true,\n" + "      \"sourceIp\": \"192.168.1.200\",\n" + "      \"proxyInformation\": {\n" + "        \"sourceIp\": \"127.0.0.2\",\n" + "        \"sourcePort\": 8080,\n" + "        \"destinationIp\": \"127.0.0.3\",\n" + "        \"destinationPort\": 50123,\n" + "        \"tlvs\": [\n" + "          {\n" + "            \"key\": \"PP2_TYPE_ALPN\",\n" + "            \"value\": \"1\"\n" + "          },\n" + "          {\n" + "            \"key\": \"PP2_TYPE_AUTHORITY\",\n" + "            \"value\": \"2\"\n" + "          }\n" + "        ]\n" + "      },\n" + "      \"tlsInformation\": {\n" + "        \"cipherSuite\": \"cipher_suite\",\n" + "        \"tlsVersion\": \"1.2\",\n" + "        \"certificateInformation\": {\n" + "          \"commonName\": \"common-name\",\n" + "          \"organization\": \"org\",\n" + "          \"organizationalUnit\": \"org-unit\",\n" + "          \"serial\": \"-3522625861374876620\",\n" + "          \"validFrom\": \"2020-07-20T14:56:02.000Z\",\n" + "          \"validUntil\": \"2020-07-21T14:56:12.000Z\",\n" + "          \"country\": \"DE\",\n" + "          \"state\": \"BY\",\n" + "          \"version\": \"2\"\n" + "        }\n" + "      }\n" + "    }\n" + "  }\n" + "}\n")
                                    })},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "param-missing", summary = "Required URL parameter missing", description = "Bad request", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Required parameter missing\",\n" + "      \"detail\": \"Required URL parameter 'parameterName' is missing\"\n" + "    }\n" + "  ]\n" + "}\n"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Resource not found",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "not-found", summary = "Not found", description = "Not found", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Resource not found\",\n" + "      \"detail\": \"Resource with id 'my-resource-id' not found\"\n" + "    }\n" + "  ]\n" + "}"))},
                            headers = {}
                    )
            }
    )
    void getClient(
            @Parameter(
                    name = "clientId",
                    description = "The MQTT client identifier.",
                    required = true,
                    in = ParameterIn.PATH)
            @PathParam("clientId")
            @Nullable final String clientId,

            @Suspended
            @NotNull final AsyncResponse asyncResponse);

    /**
     * Answers only whether one client is currently connected, as a ClientStatus holding a single
     * connection.connected flag, instead of the full detail that getClient returns. It shares the
     * /{clientId}/connection path with disconnectClient, so GET here only reads the state while
     * DELETE on the same URL acts on it. The clientId is percent-decoded in the same way as in
     * getClient. Documented outcomes are 200 with the flag, 404 for an unknown client and 400 for
     * a missing parameter. The caller receives one of these only once the suspended AsyncResponse
     * is resumed.
     */
    @GET
    @Path(value = "/{clientId}/connection")
    @Labelled(value = "mqtt.clients.clientId.connection.get")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(
            operationId = "getMqttClientConnectionState",
            description = "Returns the information if a specific client is currently connected.\n\n If you are only interested in the connection status of a client prefer this endpoint over the the full client detail.\n" +
                            "If your client identifiers contain special characters, please make sure that the clientId is URL Encoded (a.k.a. percent-encoding, as in RFC 3986).",
            summary = "Get a clients connection state",
            tags = "MQTT Clients",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ClientStatus.class),
                                    examples = @ExampleObject(name = "online-client", summary = "online-client", description = "Online client", value = "{\n" + "  \"connection\": {\n" + "    \"connected\": false\n" + "  }\n" + "}"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Resource not found",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "not-found", summary = "Not found", description = "Not found", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Resource not found\",\n" + "      \"detail\": \"Resource with id 'my-resource-id' not found\"\n" + "    }\n" + "  ]\n" + "}"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "param-missing", summary = "Required URL parameter missing", description = "Bad request", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Required parameter missing\",\n" + "      \"detail\": \"Required URL parameter 'parameterName' is missing\"\n" + "    }\n" + "  ]\n" + "}\n"))},
                            headers = {})
            }
    )
    void getConnectionState(
            @Parameter(
                    name = "clientId",
                    description = "The MQTT client identifier.",
                    required = true,
                    in = ParameterIn.PATH)
            @PathParam(value = "clientId")
            @Nullable final String clientId,
            @Suspended
            @NotNull final AsyncResponse asyncResponse);

    @DELETE
    @Path(value = "/{clientId}/connection")
    @Labelled(value = "mqtt.clients.clientId.connection.delete")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(
            operationId = "disconnectClient",
            description = "Disconnects a specific client if its is currently connected.\n\n If your client identifiers contain special characters, please make sure that the clientId is URL Encoded (a.k.a. percent-encoding, as in RFC 3986).",
            summary = "Disconnect a client",
            tags = "MQTT Clients",
            responses = {
                    @ApiResponse(
                            responseCode = "204",
                            description = "Success (no content)",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON)},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Resource not found",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "not-found", summary = "Not found", description = "Not found", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Resource not found\",\n" + "      \"detail\": \"Resource with id 'my-resource-id' not found\"\n" + "    }\n" + "  ]\n" + "}"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "param-missing", summary = "Required URL parameter missing", description = "Bad request", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Required parameter missing\",\n" + "      \"detail\": \"Required URL parameter 'parameterName' is missing\"\n" + "    }\n" + "  ]\n" + "}\n"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "param-invalid", summary = "Query parameter can not be parsed", description = "Bad request", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Parameter invalid\",\n" + "      \"detail\": \"Query parameter 'parameter-name' is invalid\"\n" + "    }\n" + "  ]\n" + "}\n"))},
                            headers = {})
            }
    )
    void disconnectClient(
            @Parameter(
                    name = "clientId",
                    description = "The MQTT client identifier.",
                    required = true,
                    in = ParameterIn.PATH)
            @PathParam(value = "clientId")
            @Nullable final String clientId,
            @Parameter(
                    name = "preventWillMessage",
                    description = "Whether to prevent the will message.",
                    in = ParameterIn.QUERY
            )
            @QueryParam(value = "preventWillMessage")
            @DefaultValue("false")
            @NotNull final Boolean preventWillMessage,
            @Suspended
            @NotNull final AsyncResponse asyncResponse);

    /**
     * Invalidates the session stored for one client and, per its description, also disconnects the
     * client if it is online. Its route differs from disconnectClient only by lacking the
     * /connection segment, so sending DELETE to the wrong one of the two paths changes what is
     * lost. preventWillMessage follows the same rules as in disconnectClient: absent means false,
     * and only a case-insensitive "true" sets it. Success is 204 with no body, and an unknown
     * client is documented as 404. The clientId arrives percent-decoded, so an encoded id and its
     * plain form reach the method as the same string.
     */
    @DELETE
    @Path(value = "/{clientId}")
    @Labelled(value = "mqtt.clients.clientId.delete")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(
            operationId = "invalidateClientSession",
            description = "Invalidates the client session for a client with the given client identifier. " +
                            "If the client is currently connected, " +
                            "it will be disconnected as well.\n\n " +
                            "If your client identifiers contain special characters, " +
                            "please make sure that the clientId is URL encoded (a.k.a. percent-encoding, as in RFC 3986).",
            summary = "Invalidate a client session",
            tags = "MQTT Clients",
            responses = {
                    @ApiResponse(
                            responseCode = "204",
                            description = "Success (no content)",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON)},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Resource not found",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "not-found", summary = "Not found", description = "Not found", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Resource not found\",\n" + "      \"detail\": \"Resource with id 'my-resource-id' not found\"\n" + "    }\n" + "  ]\n" + "}"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "param-missing", summary = "Required URL parameter missing", description = "Bad request", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Required parameter missing\",\n" + "      \"detail\": \"Required URL parameter 'parameterName' is missing\"\n" + "    }\n" + "  ]\n" + "}\n"))},
                            headers = {}),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad request",
                            content = {@Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ApiErrors.class),
                                    examples = @ExampleObject(name = "param-invalid", summary = "Query parameter can not be parsed", description = "Bad request", value = "{\n" + "  \"errors\": [\n" + "    {\n" + "      \"title\": \"Parameter invalid\",\n" + "      \"detail\": \"Query parameter 'parameter-name' is invalid\"\n" + "    }\n" + "  ]\n" + "}\n"))},
                            headers = {})
            }
    )
    void invalidateClientSession(
            @Parameter(
                    name = "clientId",
                    description = "The MQTT client identifier.",
                    required = true,
                    in = ParameterIn.PATH)
            @PathParam(value = "clientId")
            @Nullable final String clientId,
            @Parameter(
                    name = "preventWillMessage",
                    description = "Whether to prevent the will message.",
                    in = ParameterIn.QUERY
            )
            @QueryParam(value = "preventWillMessage")
            @DefaultValue("false")
            @NotNull final Boolean preventWillMessage,
            @Suspended
            @NotNull final AsyncResponse asyncResponse);
}
