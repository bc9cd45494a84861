/*
 * Consumer output that records whether the extension cancelled consumption; the processor reads
 * that flag after consume returns or after the async future completes.
 */
package consumer.api;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

import auth.AuthContext;

import parameter.AbstractLoginOutput;

import java.time.Duration;

public class ConsumerOutputImpl extends AbstractLoginOutput<ConsumerOutput> implements ConsumerOutput {

    private boolean cancelled = false;

    public ConsumerOutputImpl(@NotNull final AuthContext authContext) {
        super(authContext);
    }

    @Override
    @NotNull
    public Async<ConsumerOutput> async(){
        // Uses the base class's timed async overload with a fixed one-year timeout when the
        // extension gives no duration.
        return async(Duration.ofDays(365));
    }

    @Override
    public void cancelConsumption() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
