/*
 * Tests FrameCodec together with the Frames factories. Each factory's frame is encoded and decoded
 * and its header fields compared, the header's toString is checked for what it prints, and
 * hand-built byte arrays probe what decode refuses and what it tolerates. The raw helper writes
 * the wire shape these tests rely on: a four-byte header length, then the header text, with no
 * payload after it.
 */
package bg.market.relay.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class FrameCodecTest {

    private static final byte[] PAYLOAD = {0, 1, 2, (byte) 0xff};

    /**
     * Encodes, then decodes, and keeps only the header, for cases where the payload is not under
     * test.
     */
    private static FrameHeader roundTrip(Frame frame) throws ProtocolException {
        return FrameCodec.decode(FrameCodec.encode(frame)).header();
    }

    /** A frame of a header length prefix, then the given text as header. */
    private static byte[] raw(int headerLength, String header) {
        byte[] json = header.getBytes(StandardCharsets.UTF_8);
        // ByteBuffer writes the int big-endian, and the prefix is passed in separately so a test
        // can make it disagree with the text.
        return ByteBuffer.allocate(4 + json.length).putInt(headerLength).put(json).array();
    }

    @Test
    void everyFrameKeepsItsFieldsThroughTheCodec() throws ProtocolException {
        // Frames stamps the protocol version itself. The six-argument hello turns a null licence
        // into an empty string but leaves a null signature null, while the four-argument form
        // leaves the licence null.
        FrameHeader hello = roundTrip(Frames.hello("node-a", "pk", List.of("r1", "r2"), "2.4", null, null));
        assertEquals(FrameType.HELLO, hello.type());
        assertEquals(RelayLimits.PROTOCOL_VERSION, hello.protocol());
        assertEquals(List.of("r1", "r2"), hello.routingIds());
        assertEquals("2.4", hello.appVersion());
        assertEquals("", hello.licence());
        assertNull(hello.licenceSignature());
        assertNull(roundTrip(Frames.hello("node-a", "pk", List.of(), "2.4")).licence());

        FrameHeader challenge = roundTrip(Frames.challenge("n0nce", 1234L));
        assertEquals("n0nce", challenge.nonce());
        assertEquals(1234L, challenge.serverTime());
        assertEquals("sig", roundTrip(Frames.auth("sig")).signature());
        assertEquals("203.0.113.9", roundTrip(Frames.welcome("203.0.113.9", 5L)).observedIp());

        List<HandleEntry> handles = List.of(new HandleEntry("shop-1", 10L), new HandleEntry("shop-2", 20L));
        assertEquals(handles, roundTrip(Frames.handles(handles)).handles());

        FrameHeader lookup = roundTrip(Frames.lookup("q1", "shop-1"));
        assertEquals("q1", lookup.requestId());
        assertEquals("shop-1", lookup.handle());
        FrameHeader result = roundTrip(Frames.lookupResult("q1", "node-b"));
        assertEquals(FrameType.LOOKUP_RESULT, result.type());
        assertEquals("node-b", result.nodeId());

        Frame send = FrameCodec.decode(FrameCodec.encode(Frames.send("s1", "node-b", StreamKind.CLUSTER, PAYLOAD)));
        assertEquals("node-b", send.header().to());
        assertEquals(StreamKind.CLUSTER, send.header().kind());
        assertArrayEquals(PAYLOAD, send.payload());
        Frame deliver = FrameCodec.decode(FrameCodec.encode(
                Frames.deliver("s1", "node-a", "198.51.100.7", StreamKind.PAIR, PAYLOAD)));
        assertEquals("node-a", deliver.header().from());
        assertEquals("198.51.100.7", deliver.header().fromIp());
        assertEquals(StreamKind.PAIR, deliver.header().kind());
        assertArrayEquals(PAYLOAD, deliver.payload());

        // A reply built without a sender decodes with a null from; replyFrom is the form that
        // names one.
        FrameHeader reply = roundTrip(Frames.reply("s1", "node-a", null));
        assertEquals(FrameType.REPLY, reply.type());
        assertEquals("node-a", reply.to());
        assertNull(reply.from());
        assertEquals("node-b", roundTrip(Frames.replyFrom("s1", "node-b", PAYLOAD)).from());

        // fail without a target decodes with a null to, and failTo is the form that sets one.
        FrameHeader fail = roundTrip(Frames.fail("s1", FailReason.TIMEOUT, "slow"));
        assertEquals(FailReason.TIMEOUT, fail.reason());
        assertEquals("slow", fail.message());
        assertNull(fail.to());
        assertEquals("node-a", roundTrip(Frames.failTo("s1", "node-a", FailReason.OFFLINE, "gone")).to());
        FrameHeader error = roundTrip(Frames.error(FailReason.PROTOCOL, "bad"));
        assertEquals(FrameType.ERROR, error.type());
        assertEquals(FailReason.PROTOCOL, error.reason());
        assertEquals("bad", error.message());
    }

    @Test
    void toStringLeavesOutSecrets() {
        // The header setters return the header, so this chain fills every sensitive field before
        // toString runs.
        FrameHeader header = Frames.hello("node-a", "PUBKEY", List.of(), "1", "LICENCE", "LICSIG").header()
                .nonce("NONCE").signature("SIGNATURE").message("MESSAGE").streamId("s1");
        String logged = header.toString();
        // Only the type and the stream id may appear.
        assertEquals("Frame[HELLO stream=s1]", logged);
        for (String secret : List.of("PUBKEY", "LICENCE", "LICSIG", "NONCE", "SIGNATURE", "MESSAGE")) {
            assertFalse(logged.contains(secret), secret);
        }
    }

    @Test
    void decodeRefusesMalformedFrames() {
        String header = "{\"type\":\"AUTH\"}";
        // String length equals the UTF-8 byte count here because the text is all ASCII, 15 bytes.
        int length = header.length();
        // Three bytes cannot hold the four-byte length prefix.
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(new byte[3]));
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(raw(0, header)));
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(raw(-1, header)));
        // A prefix one past the 15 header bytes present must be refused, not read past the end.
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(raw(length + 1, header)));
        // Well-formed JSON with no type field.
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(raw(7, "{\"x\":1}")));
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(raw(17, "{\"type\":\"BOGUS\"}")));
        // These prefixes match their texts, so they fail on content alone: a JSON null and text
        // that is not JSON.
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(raw(4, "null")));
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(raw(5, "{type")));
    }

    @Test
    void decodeToleratesUnknownFieldsAndReasons() throws ProtocolException {
        // The unknown field and the unknown reason must not fail decoding. The reason comes back
        // null, while the type and stream id survive, and a frame that ends after its header has
        // an empty payload.
        String header = "{\"type\":\"FAIL\",\"future\":[1],\"reason\":\"NEW_REASON\",\"streamId\":\"s9\"}";
        Frame frame = FrameCodec.decode(raw(header.length(), header));
        assertEquals(FrameType.FAIL, frame.type());
        assertEquals("s9", frame.header().streamId());
        assertNull(frame.header().reason());
        assertEquals(0, frame.payload().length);
    }

    @Test
    void oversizedFramesAreRefusedBothWays() {
        // A payload the size of the whole cap leaves no room for the header, so encode must refuse
        // it.
        byte[] payload = new byte[RelayLimits.MAX_FRAME_BYTES];
        assertThrows(ProtocolException.class,
                () -> FrameCodec.encode(Frames.send("s1", "node-b", StreamKind.CLUSTER, payload)));
        // decode must refuse an input one byte over the cap.
        assertThrows(ProtocolException.class, () -> FrameCodec.decode(new byte[RelayLimits.MAX_FRAME_BYTES + 1]));
    }
}
