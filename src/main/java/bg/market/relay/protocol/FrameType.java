package bg.market.relay.protocol;

/**
 * The frame types of the hub protocol.
 */
public enum FrameType {
    // --- handshake ---
    /** Bearer opens a session, declaring its NodeID, public key and routing IDs. */
    HELLO,
    /** Hub returns a random nonce the bearer must sign. */
    CHALLENGE,
    /** Bearer returns the signature. */
    AUTH,
    /** Hub confirms readiness, telling the bearer what it sees as its public IP. */
    WELCOME,

    // --- registry ---
    /** A bearer sets the handles it is reachable under. */
    HANDLES,

    // --- naming ---
    /** Ask whether a handle currently resolves, and to whom. */
    LOOKUP,
    /** The answer to {@link #LOOKUP}: a NodeID, if any. */
    LOOKUP_RESULT,

    // --- routing ---
    /** Open a stream and deliver its first frame. */
    SEND,
    /** Hands a stream's payload to its recipient. */
    DELIVER,
    /** Answer the request on a stream. */
    REPLY,
    /** Fail a stream. */
    FAIL,

    // --- terminal ---
    /** A protocol-level error. */
    ERROR
}
