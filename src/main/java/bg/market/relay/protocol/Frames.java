/*
 * Static factories that each build one frame type with exactly the header fields that type uses,
 * by chaining FrameHeader's fluent setters. Only SEND, DELIVER, REPLY and replyFrom attach a
 * payload; the others use the single-argument Frame constructor and carry an empty one. Because
 * absent fields stay null and are left out when written, each frame carries only what its type
 * needs. Every HELLO stamps RelayLimits.PROTOCOL_VERSION itself, so callers cannot omit it.
 */
package bg.market.relay.protocol;

import java.util.List;

/**
 * Constructors for the common frames, so call sites say what they mean rather
 * than fill in field combinations.
 */
public final class Frames {

    private Frames() {
    }

    public static Frame hello(String nodeId, String publicKey, List<String> routingIds, String appVersion) {
        return new Frame(new FrameHeader(FrameType.HELLO)
                .protocol(RelayLimits.PROTOCOL_VERSION)
                .nodeId(nodeId)
                .publicKey(publicKey)
                .routingIds(routingIds)
                .appVersion(appVersion));
    }

    /**
     * A HELLO bearing the signed licence; a null licence is sent as empty.
     */
    public static Frame hello(String nodeId, String publicKey, List<String> routingIds, String appVersion,
                              String licence, String licenceSignature) {
        // Builds a plain HELLO and then mutates its header in place; this works because the Frame
        // holds the same mutable header object.
        Frame frame = hello(nodeId, publicKey, routingIds, appVersion);
        // A null licence would be dropped from the JSON, so the empty string keeps the key
        // present. A null signature is still omitted: with licence null, the JSON has "licence":""
        // and no licenceSignature key.
        frame.header()
                .licence(licence == null ? "" : licence)
                .licenceSignature(licenceSignature);
        return frame;
    }

    /**
     * serverTime is a primitive long boxed into Long, so CHALLENGE and WELCOME always carry it.
     */
    public static Frame challenge(String nonce, long serverTime) {
        return new Frame(new FrameHeader(FrameType.CHALLENGE)
                .nonce(nonce)
                .serverTime(serverTime));
    }

    public static Frame auth(String signatureBase64) {
        return new Frame(new FrameHeader(FrameType.AUTH).signature(signatureBase64));
    }

    public static Frame welcome(String observedIp, long serverTime) {
        return new Frame(new FrameHeader(FrameType.WELCOME)
                .observedIp(observedIp)
                .serverTime(serverTime));
    }

    public static Frame handles(List<HandleEntry> handles) {
        return new Frame(new FrameHeader(FrameType.HANDLES).handles(handles));
    }

    /**
     * The requestId is echoed by the matching LOOKUP_RESULT, which is how the asker pairs the
     * answer with its question.
     */
    public static Frame lookup(String requestId, String handle) {
        return new Frame(new FrameHeader(FrameType.LOOKUP)
                .requestId(requestId)
                .handle(handle));
    }

    /**
     * A null nodeId leaves the key out entirely, which signals that the handle has no holder.
     */
    public static Frame lookupResult(String requestId, String nodeId) {
        return new Frame(new FrameHeader(FrameType.LOOKUP_RESULT)
                .requestId(requestId)
                .nodeId(nodeId));
    }

    /**
     * A null payload becomes empty in Frame's constructor.
     */
    public static Frame send(String streamId, String to, StreamKind kind, byte[] payload) {
        return new Frame(new FrameHeader(FrameType.SEND)
                .streamId(streamId)
                .to(to)
                .kind(kind), payload);
    }

    public static Frame deliver(String streamId, String from, String fromIp, StreamKind kind, byte[] payload) {
        return new Frame(new FrameHeader(FrameType.DELIVER)
                .streamId(streamId)
                .from(from)
                .fromIp(fromIp)
                .kind(kind), payload);
    }

    /**
     * reply addresses its recipient with to, while replyFrom names the sender with from instead;
     * neither sets kind.
     */
    public static Frame reply(String streamId, String to, byte[] payload) {
        return new Frame(new FrameHeader(FrameType.REPLY)
                .streamId(streamId)
                .to(to), payload);
    }

    /** A REPLY stamped with the sender's NodeID. */
    public static Frame replyFrom(String streamId, String from, byte[] payload) {
        return new Frame(new FrameHeader(FrameType.REPLY)
                .streamId(streamId)
                .from(from), payload);
    }

    /**
     * fail carries no to, unlike failTo, which names its recipient.
     */
    public static Frame fail(String streamId, FailReason reason, String message) {
        return new Frame(new FrameHeader(FrameType.FAIL)
                .streamId(streamId)
                .reason(reason)
                .message(message));
    }

    public static Frame failTo(String streamId, String to, FailReason reason, String message) {
        return new Frame(new FrameHeader(FrameType.FAIL)
                .streamId(streamId)
                .to(to)
                .reason(reason)
                .message(message));
    }

    /**
     * ERROR has no streamId, so it applies to the whole session rather than to one stream.
     */
    public static Frame error(FailReason reason, String message) {
        return new Frame(new FrameHeader(FrameType.ERROR)
                .reason(reason)
                .message(message));
    }
}
