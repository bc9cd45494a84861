/*
 * Names one bucket by int in a ClusterMessage; the number is stored unchecked, so zero or negative
 * values pass through to getBucket.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

public class SharedSubscriptionInformationBucketRequest implements ClusterMessage {

    private final int bucket;

    public SharedSubscriptionInformationBucketRequest(final int bucket) {
        this.bucket = bucket;
    }

    public int getBucket() {
        return bucket;
    }

    @Override
    public @NotNull String getRequestType() {
        return "SharedSubscriptionInformationBucketRequest";
    }


}
