/*
 * Encodes one HTTP request or response into a byte array and decodes it back, using big-endian
 * DataOutputStream and DataInputStream fields. Each record's toBytes passes a lambda to write,
 * which emits the magic number and then the lambda's fields. Each fromBytes passes a lambda to
 * read, which checks the magic and the type byte, runs the lambda, and rejects leftover bytes.
 * Strings carry an unsigned 16-bit length, headers a 16-bit count of key/value string pairs, and
 * the body a signed 32-bit length, each capped by RelayLimits when written and when read. Every
 * failure surfaces as ProtocolException.
 */
package bg.market.relay.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Compact binary framing for a single HTTP message carried inside the tunnel.
 *
 * <p>A message is a fixed header (magic, type, then the request line fields or the status),
 * a short string table of headers, plus a single length-prefixed body frame.
 */
public final class TunneledHttp {
    /**
     * Written first by write and compared first by read, so a frame with any other leading int is
     * rejected before its type byte is examined.
     */
    private static final int MAGIC = 0x4d505431;
    /**
     * The type byte follows the magic, and read compares it with the caller's expected type, so a
     * response frame given to Request.fromBytes fails.
     */
    private static final byte REQUEST = 1;
    private static final byte RESPONSE = 2;

    private TunneledHttp() {}

    /** The structural fields of a request. */
    public record Request(String method, String path, String query,
                          Map<String, String> headers, byte[] body) {
        public Request {
            Objects.requireNonNull(method, "method");
            Objects.requireNonNull(path, "path");
            // Headers are copied into an insertion-ordered map before wrapping, so later changes
            // to the caller's map don't reach the record, and writeHeaders emits them in the
            // caller's order; null becomes an empty map.
            headers = headers == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
            // A null body becomes a zero-length array, so writeBody always has an array and
            // encodes a length of 0.
            body = body == null ? new byte[0] : body;
        }

        /**
         * For GET on "/a" with no query, headers or body the frame is 4 magic + 1 type + 5 + 4 + 2
         * for the strings + 2 header count + 4 body length = 22 bytes.
         */
        public byte[] toBytes() throws ProtocolException {
            return write(out -> {
                out.writeByte(REQUEST);
                writeString(out, method);
                writeString(out, path);
                // A null query goes out as an empty string, and fromBytes turns an empty string
                // back into null, so null and "" both decode as null.
                writeString(out, query == null ? "" : query);
                writeHeaders(out, headers);
                writeBody(out, body);
            });
        }

        public static Request fromBytes(byte[] bytes) throws ProtocolException {
            return read(bytes, REQUEST, in -> {
                String method = readString(in);
                String path = readString(in);
                String query = readString(in);
                Map<String, String> headers = readHeaders(in);
                byte[] body = readBody(in);
                return new Request(method, path, query.isEmpty() ? null : query, headers, body);
            });
        }
    }

    /** The structural fields of a response; {@code body} is the complete body. */
    public record Response(int status, Map<String, String> headers, byte[] body) {
        public Response {
            headers = headers == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
            body = body == null ? new byte[0] : body;
        }

        public byte[] toBytes() throws ProtocolException {
            return write(out -> {
                out.writeByte(RESPONSE);
                // Any int is written here; only fromBytes enforces the 100 to 599 range.
                out.writeInt(status);
                writeHeaders(out, headers);
                writeBody(out, body);
            });
        }

        public static Response fromBytes(byte[] bytes) throws ProtocolException {
            return read(bytes, RESPONSE, in -> {
                int status = in.readInt();
                if (status < 100 || status > 599) {
                    throw new ProtocolException("Invalid status " + status);
                }
                // Arguments evaluate left to right, so headers are read before the body, matching
                // the order toBytes writes them.
                return new Response(status, readHeaders(in), readBody(in));
            });
        }
    }

    /**
     * These interfaces let the lambdas throw the checked IOException and ProtocolException, which
     * java.util.function types do not allow.
     */
    private interface Writer { void write(DataOutputStream out) throws IOException, ProtocolException; }
    private interface Reader<T> { T read(DataInputStream in) throws IOException, ProtocolException; }

    private static byte[] write(Writer writer) throws ProtocolException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Closing the stream at the end of the try flushes it into buffer before toByteArray runs
        // below.
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(MAGIC);
            writer.write(out);
        } catch (IOException e) {
            throw new ProtocolException("Cannot write tunnelled message", e);
        }
        return buffer.toByteArray();
    }

    private static <T> T read(byte[] bytes, byte expectedType, Reader<T> reader) throws ProtocolException {
        // An empty array passes this check but then fails at readInt with EOFException, reported
        // as truncated.
        if (bytes == null) {
            throw new ProtocolException("Empty tunnelled message");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new ProtocolException("Not a tunnelled HTTP message");
            }
            if (in.readByte() != expectedType) {
                throw new ProtocolException("Unexpected tunnelled message type");
            }
            T value = reader.read(in);
            // On a ByteArrayInputStream available gives the exact remaining count, so even one
            // extra byte after the body rejects the frame.
            if (in.available() != 0) {
                throw new ProtocolException("Trailing bytes after tunnelled message");
            }
            return value;
        } catch (EOFException truncated) {
            throw new ProtocolException("Truncated tunnelled message", truncated);
        } catch (IOException e) {
            throw new ProtocolException("Unreadable tunnelled message", e);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException, ProtocolException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The cap applies to the UTF-8 byte count, not the character count; "é" counts as 2 bytes.
        if (bytes.length > RelayLimits.MAX_TUNNEL_STRING_BYTES) {
            throw new ProtocolException("Tunnelled text too long: " + bytes.length + " bytes");
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException, ProtocolException {
        // Read as unsigned so lengths up to 65535 decode as positive; the cap matches
        // writeString and limits the buffer a frame can request.
        int length = in.readUnsignedShort();
        if (length > RelayLimits.MAX_TUNNEL_STRING_BYTES) {
            throw new ProtocolException("Tunnelled text too long: " + length + " bytes");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeHeaders(DataOutputStream out, Map<String, String> headers)
            throws IOException, ProtocolException {
        // The same cap bounds readHeaders, so anything this writes can be read back.
        if (headers.size() > RelayLimits.MAX_TUNNEL_HEADERS) {
            throw new ProtocolException("Too many tunnelled headers: " + headers.size());
        }
        // Stored in 16 bits; readHeaders decodes it as unsigned.
        out.writeShort(headers.size());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            writeString(out, header.getKey());
            // A null header value is written as an empty string and decodes as "".
            writeString(out, header.getValue() == null ? "" : header.getValue());
        }
    }

    private static Map<String, String> readHeaders(DataInputStream in) throws IOException, ProtocolException {
        int count = in.readUnsignedShort();
        if (count > RelayLimits.MAX_TUNNEL_HEADERS) {
            throw new ProtocolException("Too many tunnelled headers: " + count);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            // The key is read before the value; a key repeated on the wire keeps only its last
            // value, since put replaces the earlier entry.
            headers.put(readString(in), readString(in));
        }
        return headers;
    }

    private static void writeBody(DataOutputStream out, byte[] body) throws IOException, ProtocolException {
        if (body.length > RelayLimits.MAX_BODY_BYTES) {
            throw new ProtocolException("Tunnelled body too large: " + body.length + " bytes");
        }
        // Stored as a 4-byte signed int, which readBody checks for a negative value.
        out.writeInt(body.length);
        out.write(body);
    }

    private static byte[] readBody(DataInputStream in) throws IOException, ProtocolException {
        int length = in.readInt();
        // Length is signed on the wire, so a negative value is rejected before allocation; the
        // same cap writeBody enforces bounds the allocation a received frame can force.
        if (length < 0 || length > RelayLimits.MAX_BODY_BYTES) {
            throw new ProtocolException("Invalid tunnelled body length: " + length);
        }
        byte[] body = new byte[length];
        // If fewer bytes remain than the declared length, readFully throws EOFException, which
        // read reports as a truncated message.
        in.readFully(body);
        return body;
    }
}
