/*
 * Tests TunneledHttp's binary form of requests and responses. Round trips must keep method, path,
 * query, header order and body. fromBytes must refuse foreign, mistyped, resized, null and
 * out-of-range input, and toBytes must refuse fields over RelayLimits' caps.
 */
package bg.market.relay.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TunneledHttpTest {

    @Test
    void requestAndResponseRoundTrip() throws ProtocolException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Zeta", "1");
        headers.put("Accept", "application/json");
        headers.put("X-Alpha", "2");
        // Holds a zero byte and a high byte, so the body must travel as raw bytes.
        byte[] body = {1, 2, 3, 0, (byte) 0xfe};

        TunneledHttp.Request request = TunneledHttp.Request.fromBytes(
                new TunneledHttp.Request("POST", "/api/replication/sales/secret", "", headers, body).toBytes());
        assertEquals("POST", request.method());
        assertEquals("/api/replication/sales/secret", request.path());
        // An empty query goes in and null comes back, so an empty query and no query are the same
        // case.
        assertNull(request.query());
        // The LinkedHashMap's insertion order survives the round trip.
        assertEquals(List.of("X-Zeta", "Accept", "X-Alpha"), List.copyOf(request.headers().keySet()));
        assertEquals("application/json", request.headers().get("Accept"));
        assertArrayEquals(body, request.body());
        assertEquals("since=7", TunneledHttp.Request.fromBytes(
                new TunneledHttp.Request("GET", "/p", "since=7", null, null).toBytes()).query());

        TunneledHttp.Response response = TunneledHttp.Response.fromBytes(
                new TunneledHttp.Response(404, headers, body).toBytes());
        assertEquals(404, response.status());
        assertEquals(headers, response.headers());
        assertArrayEquals(body, response.body());
    }

    @Test
    void fromBytesRefusesMalformedInput() throws ProtocolException {
        byte[] request = new TunneledHttp.Request("GET", "/p", null, Map.of("A", "b"), new byte[]{9}).toBytes();
        byte[] foreign = request.clone();
        // Flipping a bit of the first byte breaks the magic.
        foreign[0] ^= 1;
        assertThrows(ProtocolException.class, () -> TunneledHttp.Request.fromBytes(foreign));
        // Request bytes read as a response are refused because of their type byte.
        assertThrows(ProtocolException.class, () -> TunneledHttp.Response.fromBytes(request));
        // One extra trailing byte and one byte short are both refused, so the length must match
        // exactly.
        assertThrows(ProtocolException.class,
                () -> TunneledHttp.Request.fromBytes(Arrays.copyOf(request, request.length + 1)));
        assertThrows(ProtocolException.class,
                () -> TunneledHttp.Request.fromBytes(Arrays.copyOf(request, request.length - 1)));
        assertThrows(ProtocolException.class, () -> TunneledHttp.Request.fromBytes(null));

        for (int status : new int[]{99, 600}) {
            // toBytes writes these statuses without complaint, but fromBytes must refuse them;
            // they lie just outside 100 to 599.
            byte[] response = new TunneledHttp.Response(status, null, null).toBytes();
            assertThrows(ProtocolException.class, () -> TunneledHttp.Response.fromBytes(response));
        }
        // magic (4), type (1), status (4), header count (2), then the body length.
        byte[] negativeBody = new TunneledHttp.Response(200, null, null).toBytes();
        // With null headers the count is zero, so the body length comes right after it, at offset
        // 11.
        ByteBuffer.wrap(negativeBody).putInt(11, -1);
        assertThrows(ProtocolException.class, () -> TunneledHttp.Response.fromBytes(negativeBody));
    }

    @Test
    void toBytesRefusesOversizedFields() {
        // 4097 characters, but 8193 UTF-8 bytes: over the cap.
        TunneledHttp.Request longPath = new TunneledHttp.Request("GET", "/" + "\u00e9".repeat(4096), null, null, null);
        assertThrows(ProtocolException.class, longPath::toBytes);

        Map<String, String> headers = new LinkedHashMap<>();
        // The inclusive bound gives MAX_TUNNEL_HEADERS + 1 headers, one over the limit.
        for (int i = 0; i <= RelayLimits.MAX_TUNNEL_HEADERS; i++) {
            headers.put("H" + i, "v");
        }
        assertThrows(ProtocolException.class, () -> new TunneledHttp.Response(200, headers, null).toBytes());
    }
}
