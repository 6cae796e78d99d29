package bg.market.relay.protocol;

/**
 * One registered handle: the name plus when it stops existing.
 *
 * @param id        the handle
 * @param expiresAt epoch millis at which the handle expires
 */
public record HandleEntry(String id, long expiresAt) {
}
