package bg.market.relay.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated encryption for relayed cluster traffic, keyed by the cluster's
 * shared secret.
 *
 * <p>A relay carrying another cluster's traffic sees ciphertext, and a relay
 * that moves or replays bytes produces a message that no longer opens.
 *
 * <p>The nonce is random, so identical plaintexts get different ciphertexts, and
 * distinct nonces make that safe. A copied ciphertext still decrypts, so replay is
 * bounded instead: the timestamp is authenticated, a window limits its validity,
 * and a nonce cache rejects anything seen twice. A capture replayed inside the
 * window is caught; one replayed outside it is rejected by age.
 *
 * <p>The stream and direction are also authenticated, so a captured response
 * cannot be delivered in place of another.
 */
public final class ClusterChannel {

    /**
     * The first byte of every sealed message; open rejects any other value before reading further.
     */
    private static final byte VERSION = 1;
    /**
     * 96-bit nonce, the size GCM takes without extra hashing; random nonces must stay unique per
     * key, which the replay cache also checks.
     */
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    /** Bytes added on top of the plaintext: version + timestamp + nonce + tag. */
    private static final int OVERHEAD = 1 + 8 + NONCE_BYTES + TAG_BITS / 8;

    /**
     * Bound into the associated data, so a REQUEST sealed for a stream cannot be opened as its
     * RESPONSE.
     */
    public enum Direction { REQUEST, RESPONSE }

    private final SecretKeySpec key;
    private final ReplayGuard replayGuard;

    public ClusterChannel(byte[] clusterSecret) {
        // Holds at most 200,000 nonces; past that the oldest entry is dropped even if its window
        // is still open.
        this(clusterSecret, 200_000);
    }

    ClusterChannel(byte[] clusterSecret, int replayCapacity) {
        this.key = new SecretKeySpec(RelayCrypto.channelKey(clusterSecret), "AES");
        this.replayGuard = new ReplayGuard(replayCapacity);
    }

    /** Encrypts {@code plaintext} with a fresh random nonce. */
    public byte[] seal(String from, String to, String streamId, Direction direction, byte[] plaintext) {
        return seal(from, to, streamId, direction, plaintext, System.currentTimeMillis());
    }

    byte[] seal(String from, String to, String streamId, Direction direction,
                byte[] plaintext, long timestamp) {
        // A fresh random nonce per message; reusing one under the same key would break GCM's
        // confidentiality and integrity.
        byte[] nonce = RelayCrypto.randomBytes(NONCE_BYTES);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            // The peers, stream, direction and timestamp are authenticated but not encrypted, so
            // open must pass exactly the same values.
            cipher.updateAAD(associatedData(from, to, streamId, direction, timestamp));
            byte[] ciphertext = cipher.doFinal(plaintext);
            // Layout: version (1), timestamp (8), nonce (12), then ciphertext with its 16-byte
            // tag; an empty plaintext gives 37 bytes, equal to OVERHEAD.
            return ByteBuffer.allocate(1 + 8 + NONCE_BYTES + ciphertext.length)
                    .put(VERSION)
                    .putLong(timestamp)
                    .put(nonce)
                    .put(ciphertext)
                    .array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM is not available in this JVM", e);
        }
    }

    /**
     * Authenticates and decrypts a sealed message. Throws on an out-of-window
     * timestamp, a bad tag, or a replayed nonce - in that order, so a forged
     * message is rejected before it can reach the replay cache.
     */
    public byte[] open(String from, String to, String streamId, Direction direction, byte[] sealed)
            throws ChannelException {
        return open(from, to, streamId, direction, sealed, System.currentTimeMillis());
    }

    byte[] open(String from, String to, String streamId, Direction direction,
                byte[] sealed, long now) throws ChannelException {
        // Anything shorter than 37 bytes cannot hold a header and a tag, so it is refused before
        // parsing.
        if (sealed == null || sealed.length < OVERHEAD) {
            throw new ChannelException("Sealed message too short");
        }
        ByteBuffer in = ByteBuffer.wrap(sealed);
        if (in.get() != VERSION) {
            throw new ChannelException("Unsupported sealed message version");
        }
        long timestamp = in.getLong();
        // The check is symmetric, so a timestamp up to ten minutes ahead is accepted as well as
        // one up to ten minutes behind.
        if (Math.abs(now - timestamp) > RelayLimits.CLOCK_WINDOW_MILLIS) {
            throw new ChannelException("Message outside the time window (clocks differ by "
                    + Math.abs(now - timestamp) / 60_000 + " min)");
        }
        byte[] nonce = new byte[NONCE_BYTES];
        in.get(nonce);
        byte[] ciphertext = new byte[in.remaining()];
        in.get(ciphertext);

        byte[] plaintext;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The timestamp read from the wire goes into the associated data, so changing it makes
            // the tag fail.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(associatedData(from, to, streamId, direction, timestamp));
            plaintext = cipher.doFinal(ciphertext);
        } catch (AEADBadTagException wrongKeyOrAltered) {
            throw new ChannelException("Message does not authenticate - another cluster's key, "
                    + "or altered in transit");
        } catch (GeneralSecurityException e) {
            throw new ChannelException("Cannot decrypt message", e);
        }

        // Recording happens only after the tag verifies, so forged messages cannot fill the cache
        // or evict real nonces. The entry expires when the timestamp leaves the window.
        if (!replayGuard.firstSeen(Base64.getEncoder().encodeToString(nonce),
                timestamp + RelayLimits.CLOCK_WINDOW_MILLIS, now)) {
            throw new ChannelException("Message replayed");
        }
        return plaintext;
    }

    private static byte[] associatedData(String from, String to, String streamId,
                                         Direction direction, long timestamp) {
        // The fixed label keeps these tags from matching data sealed for another purpose;
        // String.valueOf turns a null peer or stream into the text null instead of throwing.
        return String.join("|",
                "market-pos-relay-channel-v1",
                String.valueOf(from),
                String.valueOf(to),
                String.valueOf(streamId),
                direction.name(),
                String.valueOf(timestamp)).getBytes(StandardCharsets.UTF_8);
    }

    /** Remembers recently-seen nonces so a captured message cannot be replayed. */
    static final class ReplayGuard {
        private final int capacity;
        private final LinkedHashMap<String, Long> seen;

        ReplayGuard(int capacity) {
            this.capacity = capacity;
            // Insertion order, not access order, so the eldest entry is the oldest recorded nonce.
            this.seen = new LinkedHashMap<>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                    // Evicts the oldest nonce once size exceeds capacity; after that, a replay of
                    // the evicted message inside its window would be accepted again.
                    return size() > ReplayGuard.this.capacity;
                }
            };
        }

        /** @return true when the nonce has not been seen and is now recorded */
        synchronized boolean firstSeen(String nonce, long expiresAt, long now) {
            // Entries past their window cannot match any timestamp still accepted,
            // so dropping them is safe.
            Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
            // Stops at the first unexpired entry. Expiry times usually grow with insertion order,
            // but out-of-order timestamps can leave stale entries behind a live one until later
            // calls.
            while (it.hasNext() && it.next().getValue() < now) {
                it.remove();
            }
            if (seen.containsKey(nonce)) {
                return false;
            }
            seen.put(nonce, expiresAt);
            return true;
        }
    }
}
