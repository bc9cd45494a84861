package broker;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shutdown.ShutdownHook;

/**
 * The broker's own shutdown hook: it runs first and logs that the broker is shutting down.
 */
public class ShutdownHookImpl implements ShutdownHook {

    private static final Logger log = LoggerFactory.getLogger(ShutdownHookImpl.class);

    @Override
    public @NotNull String name() {
        return "Broker shutdown";
    }

    @Override
    public @NotNull ShutdownPriority priority() {
        return ShutdownPriority.FIRST;
    }

    @Override
    public void run() {
        log.info("Shutting down");
    }
}
