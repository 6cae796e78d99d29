package bg.market.relay.protocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key derivation and randomness behind {@link ClusterChannel}.
 */
public final class RelayCrypto {

    /**
     * Fixed, so every node of a cluster derives the same key from the same secret, and versioned
     * in the manner of the channel's associated data.
     */
    private static final byte[] CHANNEL_KEY_LABEL =
            "market-pos-relay-channel-key-v1".getBytes(StandardCharsets.UTF_8);

    /** One shared generator; SecureRandom is safe for concurrent use. */
    private static final SecureRandom RANDOM = new SecureRandom();

    private RelayCrypto() {
    }

    /**
     * The 32-byte AES-256 channel key: HMAC-SHA256 keyed by the cluster secret over a fixed
     * label, so the secret itself is never used as the key.
     */
    public static byte[] channelKey(byte[] clusterSecret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null or empty secret makes SecretKeySpec throw IllegalArgumentException, which is
            // not caught here.
            mac.init(new SecretKeySpec(clusterSecret, "HmacSHA256"));
            // HMAC-SHA256 output is always 32 bytes, the AES-256 key length, whatever the secret's
            // length.
            return mac.doFinal(CHANNEL_KEY_LABEL);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide HmacSHA256. The exception is unchecked, so callers
            // need no catch.
            throw new IllegalStateException("HMAC-SHA256 is not available in this JVM", e);
        }
    }

    /** {@code count} bytes from the shared SecureRandom. */
    public static byte[] randomBytes(int count) {
        // A negative count throws NegativeArraySizeException, and zero gives an empty array.
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
