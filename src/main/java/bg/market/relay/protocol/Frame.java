package bg.market.relay.protocol;

import java.util.Objects;

/** A decoded frame: its header plus an optional raw body. */
public record Frame(FrameHeader header, byte[] payload) {

    private static final byte[] EMPTY = new byte[0];

    /**
     * A null payload is replaced with the shared empty array, so payload() is never null; the
     * header is mandatory.
     */
    public Frame {
        Objects.requireNonNull(header, "header");
        payload = payload == null ? EMPTY : payload;
    }

    public Frame(FrameHeader header) {
        this(header, EMPTY);
    }

    public FrameType type() {
        return header.type();
    }
}
