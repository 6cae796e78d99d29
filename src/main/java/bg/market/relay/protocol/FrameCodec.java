/*
 * Converts between Frame objects and their wire form: a 4-byte big-endian header length, the
 * header as JSON, then the raw payload running to the end of the bytes. encode serializes the
 * header first so it can check the header size and the total size against RelayLimits before
 * allocating the output. decode works the other way: it checks the size bounds, reads the length
 * prefix, parses that many bytes as the header, and treats whatever remains as the payload. Both
 * directions share one static, fully configured ObjectMapper and keep no other state between
 * calls.
 */
package bg.market.relay.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes and decodes frames. Kept free of any transport knowledge, so the
 * socket layer deals in bytes and this deals in frames.
 */
public final class FrameCodec {

    /**
     * Built once when the class loads and shared by every call. A type name that the enum does not
     * know becomes null and is then rejected in decode, while an unknown kind or reason just stays
     * null.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            // Unknown fields are tolerated and unknown enum values read as null.
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);

    private FrameCodec() {
    }

    public static byte[] encode(Frame frame) throws ProtocolException {
        byte[] header;
        try {
            header = MAPPER.writeValueAsBytes(frame.header());
        } catch (IOException e) {
            throw new ProtocolException("Cannot write frame header", e);
        }
        if (header.length > RelayLimits.MAX_HEADER_BYTES) {
            throw new ProtocolException("Frame header too large: " + header.length + " bytes");
        }
        // Summed as a long so that a payload near Integer.MAX_VALUE cannot wrap negative and pass
        // the check; below the 16 MiB limit the later int cast is exact. For example, a 100-byte
        // header and a 1000-byte payload give 4 + 100 + 1000 = 1104.
        long total = 4L + header.length + frame.payload().length;
        if (total > RelayLimits.MAX_FRAME_BYTES) {
            throw new ProtocolException("Frame too large: " + total + " bytes");
        }
        // The prefix counts only header bytes, so the payload length is implied by where the frame
        // ends; the transport must hand decode exactly these bytes.
        return ByteBuffer.allocate((int) total)
                .putInt(header.length)
                .put(header)
                .put(frame.payload())
                .array();
    }

    public static Frame decode(byte[] bytes) throws ProtocolException {
        return decode(ByteBuffer.wrap(bytes));
    }

    public static Frame decode(ByteBuffer buffer) throws ProtocolException {
        // Slicing starts reading at the caller's position and leaves that buffer's position
        // untouched, so the payload extends to the buffer's limit.
        ByteBuffer in = buffer.slice();
        if (in.remaining() > RelayLimits.MAX_FRAME_BYTES) {
            throw new ProtocolException("Frame too large: " + in.remaining() + " bytes");
        }
        if (in.remaining() < 4) {
            throw new ProtocolException("Frame too short");
        }
        int headerLength = in.getInt();
        // Zero and negative lengths are rejected, and a length with the top bit set reads as
        // negative. A length larger than the bytes left means a truncated frame: with 50 bytes
        // after the prefix, a prefix of 60 fails. A length equal to what is left is accepted and
        // yields an empty payload.
        if (headerLength <= 0 || headerLength > RelayLimits.MAX_HEADER_BYTES || headerLength > in.remaining()) {
            throw new ProtocolException("Invalid frame header length: " + headerLength);
        }
        byte[] headerBytes = new byte[headerLength];
        in.get(headerBytes);

        FrameHeader header;
        try {
            header = MAPPER.readValue(headerBytes, FrameHeader.class);
        } catch (IOException e) {
            throw new ProtocolException("Unreadable frame header", e);
        }
        // The header is null when the JSON is the literal null, and type is null when the key is
        // missing or names an unknown constant.
        if (header == null || header.type() == null) {
            throw new ProtocolException("Frame without a known type");
        }
        // The payload is copied into a new array, so the returned Frame does not share the
        // caller's buffer.
        byte[] payload = new byte[in.remaining()];
        in.get(payload);
        return new Frame(header, payload);
    }
}
