package app.listener;

/**
 * The connect limits of a listener: how many CONNECTs per second it accepts, and how many may
 * arrive at once.
 */
public class ListenerLimits {

    private final long connectRate;
    private final long burstSize;

    /**
     * A burst as large as one second's worth of connects.
     */
    public ListenerLimits(final long connectRate) {
        this(connectRate, connectRate);
    }

    public ListenerLimits(final long connectRate, final long burstSize) {
        this.connectRate = connectRate;
        this.burstSize = burstSize;
    }

    public long getConnectRate() {
        return connectRate;
    }

    public long getBurstSize() {
        return burstSize;
    }
}
