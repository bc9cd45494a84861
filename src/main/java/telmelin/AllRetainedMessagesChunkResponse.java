package telmelin;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import retained2.TelmeLin;

import responses.AbstractResponseMap;

import chunk.ClientState2;

import java.util.Map;

/**
 * Passes the per-Integer-key ClientState2 map of String-keyed TelmeLin maps straight to
 * AbstractResponseMap.
 */
public class AllRetainedMessagesChunkResponse extends AbstractResponseMap<Map<String, @NotNull TelmeLin>> {

    public AllRetainedMessagesChunkResponse(
            final @NotNull Map<Integer, @NotNull ClientState2<Map<String, @NotNull TelmeLin>>> results) {
        super(results);
    }
}
