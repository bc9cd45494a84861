/*
 * Cluster message carrying one int bucket number under the request type
 * TelmeLinInformationBucketRequest. The number is not checked, so any int, including a negative
 * one, is accepted.
 */
package telmelin;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

public class TelmeLinInformationBucketRequest implements ClusterMessage {

    private final int bucket;

    public TelmeLinInformationBucketRequest(final int bucket) {

        this.bucket = bucket;
    }

    public int getBucket() {
        return bucket;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinInformationBucketRequest";
    }
}
