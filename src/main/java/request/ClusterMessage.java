package request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Root type of all cluster messages. Every message must report a non-null type string.
 */
public interface ClusterMessage {

    /**
     * @return The type of this request.
     */
    @NotNull
    String getRequestType();
}
