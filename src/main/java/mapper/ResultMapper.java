/*
 * Bridges an ExchangeHandler to SharedMessagesRequestV2Wrapper requests whose raw result is an
 * IdList. extract unwraps the InflightMessagesRequest, and onResult builds a ResultList from the
 * list's ids, so the handler gets the same result type as it does from ListResultMapper.
 */
package mapper;

import clientqueue.ResultList;

import common.IdList;

import app.routing.ExchangeHandler;

import callback.ForwardingCallback;

import replication.queue.InflightMessagesRequest;
import replication.wrapper.SharedMessagesRequestV2Wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ResultMapper extends ForwardingCallback<IdList, SharedMessagesRequestV2Wrapper, ResultList, InflightMessagesRequest> {

    public ResultMapper(@NotNull ExchangeHandler callback) {
        super(callback);
    }

    @Override
    public void onResult(@Nullable IdList result) {
        if (result == null) {
            // A missing IdList fails the handler's future with IllegalStateException rather than
            // calling the handler's onResult.
            callback.getFuture().setException(new IllegalStateException("result must not be null"));
        } else {
            callback.onResult(new ResultList(result.getIds()));
        }
    }

    @Override
    protected @NotNull InflightMessagesRequest extract(@NotNull SharedMessagesRequestV2Wrapper request) {
        return request.getDelegate();
    }
}
