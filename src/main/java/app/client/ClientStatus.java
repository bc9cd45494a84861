/*
 * Immutable JSON status object whose only member is the nested connection state, so its JSON takes
 * the form {"connection": {"connected": ...}}.
 */
package app.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The MQTT client status
 */

public class ClientStatus {
    @JsonProperty("connection")
    @Schema(description = "Information about the client's connection state")
    @NotNull private final ClientConnectionState connection;

    /**
     * Jackson builds the object through this constructor from the "connection" property, and the
     * argument is stored as given, with no null check.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public ClientStatus(@JsonProperty("connection") final @NotNull ClientConnectionState connection) {
        this.connection = connection;
    }

    public @NotNull ClientConnectionState getConnection() {
        return connection;
    }
}
