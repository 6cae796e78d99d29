/*
 * Tests TunnelPolicy.allowed as a fixed allow-list over stream kind, method, path and query. The
 * admitted cases show each shape it accepts. Most refused cases differ from an admitted one in a
 * single respect, and the last three pass a null.
 */
package bg.market.relay.protocol;

import static bg.market.relay.protocol.StreamKind.CLUSTER;
import static bg.market.relay.protocol.StreamKind.PAIR;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TunnelPolicyTest {

    /**
     * Lower case, the form in which the photo path is admitted.
     */
    private static final String UUID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    void admitsTheListedRequests() {
        assertTrue(TunnelPolicy.allowed(CLUSTER, "GET", "/api/replication/product/node", null));
        assertTrue(TunnelPolicy.allowed(CLUSTER, "GET", "/api/replication/sales/changes", "since=42&limit=100"));
        assertTrue(TunnelPolicy.allowed(CLUSTER, "GET",
                "/api/replication/inventory/binary/photo/" + UUID + "/thumb_1", null));
        assertTrue(TunnelPolicy.allowed(CLUSTER, "GET", TunnelPolicy.PEER_INFO_PATH, "node=a.b-c"));
        // An empty query counts as none here, while any non-empty query on this path is refused
        // below.
        assertTrue(TunnelPolicy.allowed(CLUSTER, "POST", TunnelPolicy.SECRET_PATH, ""));
        assertTrue(TunnelPolicy.allowed(PAIR, "POST", TunnelPolicy.PAIR_PATH, null));
    }

    @Test
    void refusesEverythingElse() {
        // This differs from the admitted photo path both in the case of its UUID and in its last
        // segment.
        assertFalse(TunnelPolicy.allowed(CLUSTER, "GET",
                "/api/replication/inventory/binary/photo/" + UUID.toUpperCase() + "/thumb", null));
        // A dot segment, percent-encoding and an empty segment are each refused, not normalised.
        assertFalse(TunnelPolicy.allowed(CLUSTER, "GET", "/api/replication/sales/../secret", null));
        assertFalse(TunnelPolicy.allowed(CLUSTER, "GET", "/api/replication/sales/%6eode", null));
        assertFalse(TunnelPolicy.allowed(CLUSTER, "GET", "/api/replication//sales/node", null));
        assertFalse(TunnelPolicy.allowed(CLUSTER, "GET", "/api/replication/billing/node", null));
        assertFalse(TunnelPolicy.allowed(CLUSTER, "DELETE", "/api/replication/sales/node", null));
        // SECRET_PATH is admitted only for POST, and PAIR_PATH only on a PAIR stream.
        assertFalse(TunnelPolicy.allowed(CLUSTER, "GET", TunnelPolicy.SECRET_PATH, null));
        assertFalse(TunnelPolicy.allowed(PAIR, "GET", "/api/replication/sales/node", null));
        assertFalse(TunnelPolicy.allowed(CLUSTER, "POST", TunnelPolicy.PAIR_PATH, null));
        assertFalse(TunnelPolicy.allowed(CLUSTER, "POST", TunnelPolicy.SECRET_PATH, "a=1"));
        assertFalse(TunnelPolicy.allowed(PAIR, "POST", TunnelPolicy.PAIR_PATH, "a=1"));
        assertFalse(TunnelPolicy.allowed(CLUSTER, "GET", "/api/replication/sales/node", "a=1 OR 1"));
        // Null arguments give false, not an exception.
        assertFalse(TunnelPolicy.allowed(null, "GET", "/api/replication/sales/node", null));
        assertFalse(TunnelPolicy.allowed(CLUSTER, null, "/api/replication/sales/node", null));
        assertFalse(TunnelPolicy.allowed(CLUSTER, "GET", null, null));
    }
}
