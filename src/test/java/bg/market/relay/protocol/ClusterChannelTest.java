/*
 * Tests that ClusterChannel seals a message on one node so only a node with the same secret opens
 * it, and only with the same sender, recipient, stream id and direction, inside the clock window,
 * and only once. Each case seals a fresh message and checks what nodeB's open returns or refuses,
 * and ChannelException is the only failure the tests accept.
 */
package bg.market.relay.protocol;

import static bg.market.relay.protocol.ClusterChannel.Direction.REQUEST;
import static bg.market.relay.protocol.ClusterChannel.Direction.RESPONSE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ClusterChannelTest {

    private static final byte[] SECRET = "cluster-secret-one".getBytes(StandardCharsets.UTF_8);
    private static final byte[] MESSAGE = "GET /api/replication/sales/node".getBytes(StandardCharsets.UTF_8);

    /** The receiving node, with its own replay cache. */
    private final ClusterChannel nodeB = new ClusterChannel(SECRET);

    @Test
    void aMessageSealedOnOneNodeOpensOnTheOther() throws ChannelException {
        ClusterChannel nodeA = new ClusterChannel(SECRET);
        byte[] sealed = nodeA.seal("node-a", "node-b", "s1", REQUEST, MESSAGE);
        assertArrayEquals(MESSAGE, nodeB.open("node-a", "node-b", "s1", REQUEST, sealed));
        // Sealing the same message twice must not give equal bytes, so the sealed output cannot
        // depend only on its inputs.
        assertFalse(Arrays.equals(sealed, nodeA.seal("node-a", "node-b", "s1", REQUEST, MESSAGE)));
    }

    @Test
    void openRefusesWhatItCannotTrust() {
        long now = System.currentTimeMillis();
        // Sealing at an explicit time lets the window checks below count exactly from the moment
        // of sealing.
        byte[] sealed = new ClusterChannel(SECRET).seal("node-a", "node-b", "s1", REQUEST, MESSAGE, now);

        // A different cluster secret gives a different channel key, so these bytes must not
        // authenticate on nodeB.
        byte[] otherCluster = new ClusterChannel("cluster-secret-two".getBytes(StandardCharsets.UTF_8))
                .seal("node-a", "node-b", "s1", REQUEST, MESSAGE, now);
        assertThrows(ChannelException.class, () -> nodeB.open("node-a", "node-b", "s1", REQUEST, otherCluster, now));
        byte[] altered = sealed.clone();
        altered[altered.length - 1] ^= 1;
        assertThrows(ChannelException.class, () -> nodeB.open("node-a", "node-b", "s1", REQUEST, altered, now));
        // Each of these changes just one of stream id, direction or sender from the sealed values,
        // so all three must be bound into what authenticates.
        assertThrows(ChannelException.class, () -> nodeB.open("node-a", "node-b", "s2", REQUEST, sealed, now));
        assertThrows(ChannelException.class, () -> nodeB.open("node-a", "node-b", "s1", RESPONSE, sealed, now));
        assertThrows(ChannelException.class, () -> nodeB.open("node-c", "node-b", "s1", REQUEST, sealed, now));

        long window = RelayLimits.CLOCK_WINDOW_MILLIS;
        // One millisecond past the window, on either side, is enough to refuse.
        assertThrows(ChannelException.class,
                () -> nodeB.open("node-a", "node-b", "s1", REQUEST, sealed, now + window + 1));
        assertThrows(ChannelException.class,
                () -> nodeB.open("node-a", "node-b", "s1", REQUEST, sealed, now - window - 1));

        assertThrows(ChannelException.class,
                () -> nodeB.open("node-a", "node-b", "s1", REQUEST, Arrays.copyOf(sealed, 36), now));
        byte[] version = sealed.clone();
        // Only the first byte changes, to 2, and the message must be refused as another version.
        version[0] = 2;
        assertThrows(ChannelException.class, () -> nodeB.open("node-a", "node-b", "s1", REQUEST, version, now));
    }

    @Test
    void aMessageOpensOnlyOnce() throws ChannelException {
        byte[] sealed = new ClusterChannel(SECRET).seal("node-a", "node-b", "s1", RESPONSE, MESSAGE);
        // The first open succeeds and puts the message in nodeB's replay cache, and JUnit keeps
        // that cache for this one test because it builds a new instance for each test method.
        nodeB.open("node-a", "node-b", "s1", RESPONSE, sealed);
        assertThrows(ChannelException.class, () -> nodeB.open("node-a", "node-b", "s1", RESPONSE, sealed));
    }
}
