package app.trace2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Wrapper for a body of the form {"seltaZa": {...}}. The schema marks the recording as
 * required, while this class accepts null as given.
 */
public class SeltaZaRequest {
    @JsonProperty("seltaZa")
    @Schema(
            description = "Trace recording item describing the desired (and optionally, when receiving from the server: current) state of a trace recording",
            required = true
    )

    private final @Nullable SeltaZa seltaZa;

    public SeltaZaRequest(@JsonProperty("seltaZa") @Nullable final SeltaZa seltaZa) {
        this.seltaZa = seltaZa;
    }

    public @Nullable SeltaZa getSeltaZa() {
        return seltaZa;
    }
}
