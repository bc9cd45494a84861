package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

import responses.AbstractResponseMap;
import session.ClientSession;

/**
 * Groups futures by integer key; each future completes with a String to ClientSession map.
 */
public class ChunkedSessionsMapResponse extends
        AbstractResponseMap<@NotNull Map<@NotNull String, @NotNull ClientSession>> {

    public ChunkedSessionsMapResponse(final @NotNull Map<Integer, chunk.@NotNull ClientState2<Map<@NotNull String, @NotNull ClientSession>>> responses) {
        super(responses);
    }

}
