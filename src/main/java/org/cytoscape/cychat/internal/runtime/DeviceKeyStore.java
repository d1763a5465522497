package org.cytoscape.cychat.internal.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-device symmetric key store used to encrypt sensitive values before
 * persisting them.
 *
 * <p>The key file holds 32 random bytes (AES-256). Permissions are set to
 * owner-only on POSIX file systems; elsewhere the default permissions apply.
 *
 * <p>Values are stored with an {@code enc:v1:} prefix:
 * {@code enc:v1:<base64(nonce || ciphertext || gcmTag)>}.
 */
public final class DeviceKeyStore {

    private static final Logger LOG = Logger.getLogger(DeviceKeyStore.class.getName());

    static final String CIPHERTEXT_PREFIX = "enc:v1:";
    private static final String CIPHER_TRANSFORM = "AES/GCM/NoPadding";
    private static final int KEY_BYTES = 32;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final Path keyPath;
    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile so the unlocked read in loadOrCreateKey sees a fully built key that another thread
     * published.
     */
    private volatile SecretKey cached;

    public DeviceKeyStore(Path keyPath) {
        this.keyPath = keyPath;
    }

    /**
     * Encrypts the given plaintext and returns an {@code enc:v1:...} string,
     * or empty if encryption fails (device key unavailable, crypto error).
     */
    public Optional<String> encrypt(String plaintext) {
        if (plaintext == null) return Optional.empty();
        SecretKey key;
        try {
            key = loadOrCreateKey();
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Device-key file unavailable; cannot encrypt", ex);
            return Optional.empty();
        }
        try {
            byte[] nonce = new byte[NONCE_BYTES];
            // Each call gets a fresh random nonce, because reusing a nonce with the same GCM key
            // exposes relations between plaintexts and allows forgery.
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // doFinal appends the 16-byte tag to the ciphertext. A 5-byte plaintext gives 12 + 5 +
            // 16 = 33 bytes, which encode as 44 Base64 characters.
            byte[] envelope = new byte[nonce.length + ciphertext.length];
            System.arraycopy(nonce, 0, envelope, 0, nonce.length);
            System.arraycopy(ciphertext, 0, envelope, nonce.length, ciphertext.length);
            return Optional.of(CIPHERTEXT_PREFIX + Base64.getEncoder().encodeToString(envelope));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Device-key encryption failed", ex);
            return Optional.empty();
        }
    }

    /**
     * Returns the plaintext of an {@code enc:v1:...} value, or the input
     * unchanged if it does not carry the ciphertext prefix. Returns empty
     * if the value looks encrypted but cannot be decrypted (wrong key, bad
     * nonce, envelope tampered).
     */
    public Optional<String> tryDecrypt(String value) {
        if (value == null) return Optional.empty();
        // Values without the prefix pass through as plaintext, so values stored unencrypted can
        // still be read.
        if (!value.startsWith(CIPHERTEXT_PREFIX)) {
            return Optional.of(value);
        }
        SecretKey key;
        try {
            // If the key file is missing, this creates a new key. Any existing enc:v1 value then
            // fails authentication and yields empty.
            key = loadOrCreateKey();
        } catch (IOException ex) {
            // Without the device key we cannot reach this value. Don't log the
            // ciphertext itself — just the failure mode.
            LOG.log(Level.WARNING, "Device-key file unavailable; cannot decrypt", ex);
            return Optional.empty();
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below as a
            // decryption failure.
            byte[] envelope = Base64.getDecoder().decode(value.substring(CIPHERTEXT_PREFIX.length()));
            // At least one byte must follow the nonce. A tag that is too short still fails in
            // doFinal.
            if (envelope.length <= NONCE_BYTES) {
                return Optional.empty();
            }
            byte[] nonce = new byte[NONCE_BYTES];
            byte[] ciphertext = new byte[envelope.length - NONCE_BYTES];
            System.arraycopy(envelope, 0, nonce, 0, NONCE_BYTES);
            System.arraycopy(envelope, NONCE_BYTES, ciphertext, 0, ciphertext.length);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            byte[] plaintext = cipher.doFinal(ciphertext);
            return Optional.of(new String(plaintext, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Don't include ciphertext in the log.
            LOG.log(Level.FINE, "Device-key decryption failed for one value", ex);
            return Optional.empty();
        }
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(CIPHERTEXT_PREFIX);
    }

    private SecretKey loadOrCreateKey() throws IOException {
        SecretKey local = cached;
        // Once a key is cached, this fast path skips locking.
        if (local != null) return local;
        synchronized (this) {
            // Check again under the lock so that concurrent first calls read or create the key
            // only once.
            if (cached != null) return cached;
            byte[] keyBytes;
            if (Files.exists(keyPath)) {
                keyBytes = Files.readAllBytes(keyPath);
                // A file of the wrong length is rejected and left untouched. Callers then return
                // empty instead of using or replacing it.
                if (keyBytes.length != KEY_BYTES) {
                    throw new IOException("Device key file has unexpected length " + keyBytes.length
                            + " (expected " + KEY_BYTES + ")");
                }
            } else {
                keyBytes = new byte[KEY_BYTES];
                random.nextBytes(keyBytes);
                // CREATE_NEW fails if another process created the file after the exists check. The
                // IOException propagates, nothing is cached, and the next call reads that file.
                FilePermissionSupport.writeBytesPrivate(keyPath, keyBytes,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE);
                LOG.fine(() -> "Generated new device key at " + keyPath);
            }
            // The key is cached only after its bytes were read or written successfully.
            cached = new SecretKeySpec(keyBytes, "AES");
            return cached;
        }
    }
}
