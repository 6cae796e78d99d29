/*
 * Enumerates the reasons a FAIL or ERROR frame carries in its reason field.
 */
package bg.market.relay.protocol;

public enum FailReason {
    OFFLINE,
    FORBIDDEN,
    TOO_LARGE,
    TIMEOUT,
    RATE_LIMITED,
    BAD_REQUEST,
    AUTH_FAILED,
    KEY_MISMATCH,
    REPLACED,
    SHUTTING_DOWN,
    PROTOCOL
}
