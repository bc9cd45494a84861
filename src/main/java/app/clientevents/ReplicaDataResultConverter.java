package app.clientevents;

import com.google.common.base.Function;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Reads the answer of a replica: an answer without a result asks for the next batch.
 */
public class ReplicaDataResultConverter implements Function<Object, ReplicaDataResult> {

    @Override
    public @Nullable ReplicaDataResult apply(final @Nullable Object input) {
        if (input instanceof ReplicaDataResult) {
            return (ReplicaDataResult) input;
        }
        return ReplicaDataResult.CONTINUE;
    }
}
