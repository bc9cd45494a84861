/*
 * A cluster message that also exposes a request name.
 */
package request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface KeyedRequest extends ClusterMessage {
    @NotNull
    String getRequestName();
}
