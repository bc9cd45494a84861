/*
 * Implements LogPublisher by sending one LogRequest, built from the log name and level, to all
 * cluster nodes through ClusterMessenger, and returning that send's future.
 */
package logging;

import callback.ResponseClassCallbackSupplier;

import cluster5.ClusterMessenger;

import request.LogRequest;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RemoteLogPublisher implements LogPublisher {
    private final @NotNull ClusterMessenger client;

    @Inject
    public RemoteLogPublisher(final @NotNull ClusterMessenger client) {
        this.client = client;
    }

    @Override
    public @NotNull ListenableFuture<Void> publish(final @NotNull LogLevel logLevel, final @NotNull String logName) {
        // A new supplier is made for each call, set up for Void responses to match the returned
        // future's type.
        final ResponseClassCallbackSupplier<Void, LogRequest> responseClassCallbackSupplier = new ResponseClassCallbackSupplier<>(Void.class);
        // A new direct executor service is created per call, so callbacks run on the thread that
        // completes each response. The false and null arguments are passed to
        // sendRequestToAllWithCallback as they stand.
        return client.sendRequestToAllWithCallback(new LogRequest(logName, logLevel), Void.class, responseClassCallbackSupplier, false, null, MoreExecutors.newDirectExecutorService());
    }
}
