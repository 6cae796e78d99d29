package bg.market.relay.protocol;

/**
 * A frame or tunnelled message that cannot be written or read. Checked, and not an
 * IOException, so a reader that catches IOException does not swallow it.
 */
public final class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure that made the input unreadable as the cause.
     */
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
