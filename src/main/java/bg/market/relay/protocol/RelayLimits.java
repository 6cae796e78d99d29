package bg.market.relay.protocol;

import java.time.Duration;

/**
 * Limits shared by relay and client: the bounds that must agree between the
 * two roles for the wire to work.
 */
public final class RelayLimits {

    private RelayLimits() {
    }

    public static final int PROTOCOL_VERSION = 1;

    /** Largest frame on the wire. A frame is carried whole, with no chunking. */
    public static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    /** Largest frame header. */
    public static final int MAX_HEADER_BYTES = 64 * 1024;

    /** Largest body the tunnel will carry, in either direction. */
    public static final int MAX_BODY_BYTES = 15 * 1024 * 1024;

    /** Handles a single session may register. */
    public static final int MAX_HANDLES = 8;

    /** Longest a handle may stay registered. */
    public static final long MAX_HANDLE_TTL_MILLIS = Duration.ofHours(2).toMillis();

    /** Routing IDs a session may declare. */
    public static final int MAX_ROUTING_IDS = 4;

    /** How far apart two nodes' clocks may be and still authenticate. */
    public static final long CLOCK_WINDOW_MILLIS = Duration.ofMinutes(10).toMillis();

    /** Tunnel request-header entries accepted. */
    public static final int MAX_TUNNEL_HEADERS = 64;

    /** Bytes accepted in any single tunnel string. */
    public static final int MAX_TUNNEL_STRING_BYTES = 8 * 1024;
}
