package bg.market.relay.protocol;

import java.util.regex.Pattern;

/**
 * The fixed allowlist for tunnelled HTTP. It fails closed on anything it does
 * not list.
 */
public final class TunnelPolicy {

    private TunnelPolicy() {
    }

    // The services whose replication endpoints may be tunnelled.
    private static final String SERVICES = "(product|inventory|partner|purchase|user|sales|notification)";
    /**
     * Lowercase hex only, so an uppercase UUID is refused.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    /** Replication GETs: node, changes and binary endpoints of the listed services. */
    private static final Pattern CLUSTER_PATH = Pattern.compile(
            "/api/replication/" + SERVICES + "/(node|changes|binary/[a-z_]{1,64}/" + UUID + "/[A-Za-z0-9_]{1,64})");

    /** Peer info, allowed as a CLUSTER GET. */
    public static final String PEER_INFO_PATH = "/api/replication/sales/peer-info";

    /** POST write-back, CLUSTER-only and without a query. */
    public static final String SECRET_PATH = "/api/replication/sales/secret";

    /**
     * Letters, digits and = & _ . - up to 512 characters; an empty query matches.
     */
    private static final Pattern QUERY = Pattern.compile("[A-Za-z0-9=&_.-]{0,512}");

    public static final String PAIR_PATH = "/api/cluster/pair";

    public static boolean allowed(StreamKind kind, String method, String path, String query) {
        // A null argument or a path failing the character checks is refused before any pattern
        // runs.
        if (kind == null || method == null || path == null || !safePath(path)) {
            return false;
        }
        if (query != null && !query.isEmpty() && !QUERY.matcher(query).matches()) {
            return false;
        }
        // The switch covers every StreamKind; adding a kind requires a case here or it will not
        // compile.
        return switch (kind) {
            case PAIR -> "POST".equals(method) && PAIR_PATH.equals(path)
                    && (query == null || query.isEmpty());
            // GETs may carry a query; the SECRET_PATH POST and the PAIR POST must not.
            case CLUSTER -> ("GET".equals(method)
                    && (CLUSTER_PATH.matcher(path).matches() || PEER_INFO_PATH.equals(path)))
                    || ("POST".equals(method) && SECRET_PATH.equals(path)
                    && (query == null || query.isEmpty()));
        };
    }

    /**
     * Defence in depth in front of the patterns: rejects the characters traversal
     * and URL tricks need.
     */
    private static boolean safePath(String path) {
        // Percent signs are refused, so no encoded form can get past the literal checks; paths are
        // at most 512 characters.
        return path.startsWith("/")
                && path.length() <= 512
                && !path.contains("..")
                && !path.contains("//")
                && !path.contains("%")
                && !path.contains("\\")
                && !path.contains(";")
                && !path.contains("?")
                && !path.contains("#");
    }
}
