package clientqueue;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.PublishMessage;

/**
 * A publish taken from a queue, and whether it already owned its packet id before it was taken.
 */
public class ValueWithFlag {

    private final @NotNull PublishMessage publish;
    private final boolean flag;

    public ValueWithFlag(final @NotNull PublishMessage publish, final boolean flag) {
        this.publish = publish;
        this.flag = flag;
    }

    public @NotNull PublishMessage getPublish() {
        return publish;
    }

    public boolean isFlag() {
        return flag;
    }
}
