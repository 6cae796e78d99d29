package bg.market.relay.protocol;

/**
 * The kind of a stream, carried explicitly on every frame.
 */
public enum StreamKind {
    /** Cluster replication traffic, restricted by {@link TunnelPolicy}. */
    CLUSTER,
    /** Pairing traffic. */
    PAIR
}
