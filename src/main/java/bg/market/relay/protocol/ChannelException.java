package bg.market.relay.protocol;

/**
 * A sealed cluster message that {@link ClusterChannel} refuses to open: too short, of another
 * version, outside the time window, not authenticating, or replayed.
 */
public final class ChannelException extends Exception {

    /**
     * For refusals with no underlying cause. The other constructor keeps one.
     */
    public ChannelException(String message) {
        super(message);
    }

    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
