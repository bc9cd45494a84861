/*
 * Tracks, for one listener, how a change of the global overload level affects its connect-rate,
 * and reports it in the log. The shown code only logs and sets a flag; it does not delay
 * connections itself. On NONE it picks the message by whether the listener keeps its own limit,
 * logs at info if an earlier level had set the limiting flag and at debug otherwise, then clears
 * the flag. For any other level it derives a CONNECT/s figure with CostFunctions.computeWaitCost
 * and logs it, at info and with the flag set only from MEDIUM upward.
 */
package app.connect.throttle;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.overload.api.OverloadLevel;
import app.overload.api.OverloadListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the individual state changes of a per-listener connect-rate.
 */
public class ConnectRateLimiter implements OverloadListener {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(ConnectRateLimiter.class);

    @NotNull
    public static final String LIMIT_DEACTIVATED_MESSAGE =
            "Limiting the connect-rate of listener '{}' to '{}' CONNECT/s, because the global overload protection was deactivated.";
    @NotNull
    public static final String STOPPED_LIMIT_MESSAGE =
            "Stopped limiting the connect-rate of listener '{}', because the global overload protection was deactivated.";
    @NotNull
    public static final String LIMIT_ACTIVE_MESSAGE =
            "Limiting the connect-rate of listener '{}' to '{}' CONNECT/s, because '{}' global overload protection was activated.";
    @NotNull
    private final String listenerName;
    /**
     * True when the listener has its own configured limit, so that limit stays in force after the
     * overload level returns to NONE.
     */
    private final boolean limitWhenDeactivated;
    private final double connectRate;
    private final double exponent;
    /**
     * Passed to computeWaitCost as its base cost; the handler passes its per-CONNECT token cost of
     * 100.
     */
    private final int costCap;
    /**
     * Set when a level at or above MEDIUM is reported, so the next NONE is logged at info instead
     * of debug; every NONE clears it.
     */
    @NotNull
    private final AtomicBoolean limiting;

    public ConnectRateLimiter(@NotNull final String listenerName,
                              final boolean limitWhenDeactivated,
                              final double connectRate,
                              final double exponent,
                              final int costCap) {
        this.listenerName = listenerName;
        this.limitWhenDeactivated = limitWhenDeactivated;
        this.connectRate = connectRate;
        this.exponent = exponent;
        this.costCap = costCap;
        limiting = new AtomicBoolean(false);
    }

    @Override
    public void onProtectionLevelChange(@NotNull final OverloadLevel level) {
        if (level == OverloadLevel.NONE) {
            if (limiting.get()) {
                // If we are limiting, make sure to always output something to the default log level
                if (limitWhenDeactivated) {
                    LOG.info(LIMIT_DEACTIVATED_MESSAGE, listenerName, (int) connectRate);
                } else {
                    LOG.info(STOPPED_LIMIT_MESSAGE, listenerName);
                }
            } else {
                if (limitWhenDeactivated) {
                    LOG.debug(LIMIT_DEACTIVATED_MESSAGE, listenerName, (int) connectRate);
                } else {
                    LOG.debug(STOPPED_LIMIT_MESSAGE, listenerName);
                }
            }
            limiting.set(false);
        } else {
            // Scales the base rate down by the grown token cost. With a rate of 50, a cap of 100,
            // exponent 2 and a level whose value is 4, the cost is min(50*100, 100+4^2) = 116, so
            // the logged limit is 5000/116 = 43 CONNECT/s.
            final int limit = (int) CostFunctions.computeWaitCost(connectRate, costCap, level, exponent);
            // Lower levels are still computed but logged at debug and leave the flag unset, so
            // their later deactivation is also logged at debug.
            if (level.getValue() >= OverloadLevel.MEDIUM.getValue()) {
                LOG.info(LIMIT_ACTIVE_MESSAGE, listenerName, limit, level);
                limiting.set(true);
            } else {
                LOG.debug(LIMIT_ACTIVE_MESSAGE, listenerName, limit, level);
            }
        }
    }

}
