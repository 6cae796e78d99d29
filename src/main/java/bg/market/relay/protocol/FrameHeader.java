/*
 * Holds the header for every frame type in one mutable object; which fields are set depends on the
 * type, as the Frames factories show. Jackson reads and writes the private fields directly, and
 * getter and setter detection are off, so the JSON keys are the field names. Renaming a field
 * changes the wire format, while the accessor methods can be renamed freely. The fluent setters
 * store their argument and return the same instance, so a header is built by chaining and can
 * still be changed after it is wrapped in a Frame. Lists are kept by reference, not copied.
 */
package bg.market.relay.protocol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The frame header. Null fields are left out when written, so a header
 * carrying only {@code type} is small, and unknown fields from a newer peer are
 * ignored rather than rejected.
 *
 * <p>Mutable on purpose: deserialization fills it field by field.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public final class FrameHeader {

    /**
     * type is the only field the public constructor sets. decode refuses a header whose type is
     * still null after parsing.
     */
    private FrameType type;

    // --- handshake ---
    private Integer protocol;
    /**
     * nodeId is set on HELLO and on LOOKUP_RESULT; in a lookup result, a null here means the
     * handle did not resolve.
     */
    private String nodeId;
    private String publicKey;
    private List<String> routingIds;
    /**
     * The handshake nonce that CHALLENGE carries and the bearer signs. It is unrelated to the
     * per-message nonce inside ClusterChannel.
     */
    private String nonce;
    private String signature;
    private String appVersion;

    /** Hub wall-clock time. */
    private Long serverTime;
    /** The caller's public IP as the hub sees it. */
    private String observedIp;

    // --- registry ---
    private List<HandleEntry> handles;

    // --- naming and routing ---
    private String requestId;
    /**
     * The handle name that a LOOKUP asks about.
     */
    private String handle;
    /**
     * streamId ties together the SEND, DELIVER, REPLY and FAIL frames of one stream.
     */
    private String streamId;
    /**
     * to addresses SEND, REPLY and failTo frames; from and fromIp identify the sender on DELIVER
     * and replyFrom.
     */
    private String to;
    private String from;
    private String fromIp;
    /**
     * kind is set by SEND and DELIVER, and is what TunnelPolicy checks.
     */
    private StreamKind kind;

    // --- failure ---
    private FailReason reason;
    /**
     * Human-readable text that accompanies a FAIL or ERROR reason.
     */
    private String message;

    // --- licence ---
    /** The bearer's signed licence, sent on HELLO. */
    private String licence;
    /** The signature over {@code licence}. */
    private String licenceSignature;

    /**
     * Used only by Jackson through reflection; type stays null until the JSON supplies it.
     */
    private FrameHeader() {
    }

    public FrameHeader(FrameType type) {
        this.type = type;
    }

    // --- getters --------------------------------------------------------

    public FrameType type() { return type; }
    /**
     * protocol is boxed, so an absent value stays null and is left out of the JSON instead of
     * being written as 0.
     */
    public Integer protocol() { return protocol; }
    public String nodeId() { return nodeId; }
    public String publicKey() { return publicKey; }
    public List<String> routingIds() { return routingIds; }
    public String nonce() { return nonce; }
    public String signature() { return signature; }
    public String appVersion() { return appVersion; }
    public Long serverTime() { return serverTime; }
    public String observedIp() { return observedIp; }
    public List<HandleEntry> handles() { return handles; }
    public String requestId() { return requestId; }
    public String handle() { return handle; }
    public String streamId() { return streamId; }
    public String to() { return to; }
    public String from() { return from; }
    public String fromIp() { return fromIp; }
    public StreamKind kind() { return kind; }
    public FailReason reason() { return reason; }
    public String message() { return message; }
    public String licence() { return licence; }
    public String licenceSignature() { return licenceSignature; }

    // --- fluent setters -------------------------------------------------

    public FrameHeader protocol(Integer v) { this.protocol = v; return this; }
    public FrameHeader nodeId(String v) { this.nodeId = v; return this; }
    public FrameHeader publicKey(String v) { this.publicKey = v; return this; }
    /**
     * The list is stored as passed, so later changes by the caller show up in this header.
     */
    public FrameHeader routingIds(List<String> v) { this.routingIds = v; return this; }
    public FrameHeader nonce(String v) { this.nonce = v; return this; }
    public FrameHeader signature(String v) { this.signature = v; return this; }
    public FrameHeader appVersion(String v) { this.appVersion = v; return this; }
    public FrameHeader serverTime(Long v) { this.serverTime = v; return this; }
    public FrameHeader observedIp(String v) { this.observedIp = v; return this; }
    public FrameHeader handles(List<HandleEntry> v) { this.handles = v; return this; }
    public FrameHeader requestId(String v) { this.requestId = v; return this; }
    public FrameHeader handle(String v) { this.handle = v; return this; }
    public FrameHeader streamId(String v) { this.streamId = v; return this; }
    public FrameHeader to(String v) { this.to = v; return this; }
    public FrameHeader from(String v) { this.from = v; return this; }
    public FrameHeader fromIp(String v) { this.fromIp = v; return this; }
    public FrameHeader kind(StreamKind v) { this.kind = v; return this; }
    public FrameHeader reason(FailReason v) { this.reason = v; return this; }
    public FrameHeader message(String v) { this.message = v; return this; }
    public FrameHeader licence(String v) { this.licence = v; return this; }
    public FrameHeader licenceSignature(String v) { this.licenceSignature = v; return this; }

    /**
     * Prints only the type and the routing fields. Handshake keys, signatures, licence data and
     * message text never appear in this string.
     */
    @Override
    public String toString() {
        return "Frame[" + type
                + (streamId != null ? " stream=" + streamId : "")
                + (from != null ? " from=" + from : "")
                + (to != null ? " to=" + to : "")
                + (kind != null ? " kind=" + kind : "")
                + (reason != null ? " reason=" + reason : "")
                + "]";
    }
}
