package iteration;

import com.hivemq.extension.sdk.api.services.general.IterationContext;

/**
 * The state of one iteration handed to an extension's iteration callback: the callback can abort
 * the iteration, and the iterating code checks {@link #isStopped()} after each call.
 */
public class IterationState implements IterationContext {

    private volatile boolean stopped;

    @Override
    public void abortIteration() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
