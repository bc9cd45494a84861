package publish;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A copy of a PUBLISH, as it is handed on separately from the original; it counts as a PUBLISH.
 */
public class PublishMessageCopy extends PublishMessage {

    public PublishMessageCopy(final @NotNull PublishMessage original) {
        super(original);
    }
}
