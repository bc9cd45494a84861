package callback;

import cluster5.ClusterMessenger;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import request.ClusterMessage;
import request.RequestExecution;

/**
 * A simple {@link FutureResponseCallback} which can mediate between throughput and latency.
 * Each time a request has a timeout a growing delay is applied to the
 * re-sending of the request.
 *
 *  The back-off is only applied on re-sends.
 */
public abstract class AdaptiveDelayCallback<RS, RQ extends ClusterMessage> extends FutureResponseCallback<RS, RQ> {

    /**
     * Grows with every send and never shrinks; the first scheduleSend on a new callback uses zero
     * delay.
     */
    private long accumulatedDelay;

    protected void sendWithClass(@NotNull RequestExecution<RS,RQ> execution, @NotNull Class<RS> clazz){
        scheduleSend(execution, clazz, execution.getScheduler());
    }

    protected void scheduleSend(@NotNull RequestExecution<RS, RQ> execution, @NotNull Class<RS> clazz, @NotNull ListeningScheduledExecutorService scheduler){
        scheduler.schedule(() -> {
            sendRequest(execution, clazz, scheduler);
        }, accumulatedDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * Don't call this method directly, but use {@link #scheduleSend(RequestExecution, Class, ListeningScheduledExecutorService)}
     * so the delay works.
     */
    protected void sendRequest(@NotNull RequestExecution<RS, RQ> execution, @NotNull Class<RS> clazz, @NotNull ExecutorService scheduler){

        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        RQ request = execution.getRequest();
        String label = execution.getLabel();

        long delay = clusterMessenger.getViewId();

        // Growth stops once the delay reaches 20 view ids. For example, with view id 100 each send
        // adds 50 plus half of hash mod 100, which is 1 to 99 ms, until the total reaches 2000.
        if (accumulatedDelay < delay*20){
            accumulatedDelay += delay/2 + requestHashDelay((RQ)request, delay)/2;
        }

        clusterMessenger.sendRequestAsync(request, label, clazz)
                .addCallback(this, scheduler);
    }

    private long requestHashDelay(@NotNull RQ request, long delay){
        // The remainder keeps the sign of hashCode, so it lies between -(delay-1) and delay-1.
        return request.hashCode() % delay;
    }
}
