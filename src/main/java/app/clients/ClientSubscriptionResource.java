/*
 * Declares the JAX-RS contract and OpenAPI documentation for reading the subscriptions of one MQTT
 * client. The path template supplies the client id, and the single GET method is asynchronous: it
 * returns nothing and answers through the suspended AsyncResponse that its implementation resumes.
 * The documented outcomes are 200 with a SubscriptionList, 400 when the id is missing and 404 when
 * the client is unknown, with both error cases using the ApiErrors shape.
 */
package app.clients;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.annotations.Labelled;
import app.client.SubscriptionList;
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
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;

@Path("/api/v1/mqtt/clients/{clientId}/subscriptions")
public interface ClientSubscriptionResource {

    @Operation(
            summary = "List all subscriptions for MQTT client",
            description = "List all subscriptions for a specific client.\n\n" +
                    "This endpoint does not support pagination with cursor at the moment, but it might be added in " +
                    "future versions. Please make sure to check if a cursor is returned and another page is " +
                    "available to have a future-proof implementation.",
            tags = {"MQTT Clients"},
            operationId = "getSubscriptionsForMqttClient",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Success",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = SubscriptionList.class),
                                    examples = {
                                            @ExampleObject(name = "multiple-results",
                                                    summary = "Multiple results",
                                                    description = "Example response with multiple results.",
                                                    value = """
                                                        {
                                                          "items": [
                                                            {
                                                              "topicFilter": "topic/0",
                                                              "qos": "AT_MOST_ONCE",
                                                              "retainHandling": "SEND",
                                                              "retainAsPublished": true,
                                                              "noLocal": false,
                                                              "subscriptionIdentifier": 1
                                                            },
                                                            {
                                                              "topicFilter": "topic/2",
                                                              "qos": "EXACTLY_ONCE",
                                                              "retainHandling": "SEND",
                                                              "retainAsPublished": false,
                                                              "noLocal": true,
                                                              "subscriptionIdentifier": 3
                                                            },
                                                            {
                                                              "topicFilter": "$share/sharename/topic/1",
                                                              "qos": "AT_LEAST_ONCE",
                                                              "retainHandling": "DO_NOT_SEND",
                                                              "retainAsPublished": false,
                                                              "noLocal": false,
                                                              "subscriptionIdentifier": 2
                                                            }
                                                          ]
                                                        }"""),
                                            @ExampleObject(name = "empty-result",
                                                    summary = "Empty result if client has no subscriptions",
                                                    description = "Empty result if client has no subscriptions.",
                                                    value = """
                                                        {
                                                          "items": []
                                                        }
                                                        """)
                                    })),
            @ApiResponse(responseCode = "400",
                    description = "Bad request",
                    content = @Content(mediaType = "application/json",
                            examples = @ExampleObject(name = "param-missing",
                                    summary = "Required URL parameter missing",
                                    description = "Bad request",
                                    value = """
                                        {
                                          "errors": [
                                            {
                                              "title": "Required parameter missing",
                                              "detail": "Required URL parameter 'parameterName' is missing"
                                            }
                                          ]
                                        }
                                        """),
                            schema = @Schema(implementation = ApiErrors.class))),
            @ApiResponse(responseCode = "404",
                    description = "Resource not found",
                    content = @Content(mediaType = "application/json",
                            examples = @ExampleObject(name = "not-found",
                                    description = "Not found",
                                    summary = "Not found",
                                    value = """
                                            {
                                              "errors": [
                                                {
                                                  "title": "Resource not found",
                                                  "detail": "Resource with id 'my-resource-id' not found"
                                                }
                                              ]
                                            }"""),
                            schema = @Schema(implementation = ApiErrors.class)))
    })
    @Labelled("mqtt.clients.clientId.subscriptions.get")
    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    void getSubscriptions(
            @Suspended @NotNull final AsyncResponse response,
            @Nullable @Parameter(name = "clientId", description = "The MQTT client identifier.", in = ParameterIn.PATH,
                    required = true) @PathParam("clientId") final String clientId
    );
}
