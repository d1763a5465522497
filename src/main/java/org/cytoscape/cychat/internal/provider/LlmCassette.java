package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Record/replay seam for live LLM calls.
 *
 * <p>Keyed by {@code sha256(provider + endpoint + body)} so a live LLM turn can
 * be swapped for a recorded response on a cassette hit.
 * Disabled unless {@code CYCHAT_CASSETTE_MODE} is set:</p>
 * <ul>
 *   <li>{@code record} + {@code CYCHAT_CASSETTE_DIR} → record real calls</li>
 *   <li>{@code replay} + {@code CYCHAT_CASSETTE_DIR} → replay recorded calls</li>
 *   <li>anything else → no-op (live calls pass through unchanged)</li>
 * </ul>
 */
public final class LlmCassette {
    private LlmCassette() {
    }

    private static final Logger LOG = Logger.getLogger(LlmCassette.class.getName());
    private static final ObjectMapper OM = new ObjectMapper();

    private static String mode() {
        String m = System.getenv("CYCHAT_CASSETTE_MODE");
        // Read from the environment on every call, then trimmed and lowercased, so " Record"
        // counts as record. Unset gives "".
        return m == null ? "" : m.trim().toLowerCase(Locale.ROOT);
    }

    private static Path dir() {
        String d = System.getenv("CYCHAT_CASSETTE_DIR");
        // A blank directory counts as unset, which turns both recording and replaying off.
        return (d == null || d.isBlank()) ? null : Path.of(d.trim());
    }

    public static boolean isRecording() {
        return "record".equals(mode()) && dir() != null;
    }

    public static boolean isReplaying() {
        return "replay".equals(mode()) && dir() != null;
    }

    /** Replay hook: returns the recorded result, or null when not replaying. */
    static ProviderHttpTransport.HttpResult replay(ProviderHttpTransport.RequestSpec spec) {
        if (!isReplaying()) {
            // null tells the caller to make the live request.
            return null;
        }
        return replayFrom(dir(), spec);
    }

    /** Record hook: stores the result when recording; write failures are only logged. */
    static void record(ProviderHttpTransport.RequestSpec spec,
                       ProviderHttpTransport.HttpResult result) {
        if (!isRecording()) {
            return;
        }
        recordTo(dir(), spec, result);
    }

    /** Reads the recorded result for the request from the given directory; throws on a miss. */
    public static ProviderHttpTransport.HttpResult replayFrom(Path dir, ProviderHttpTransport.RequestSpec spec) {
        // The key covers provider, endpoint and the full body, so any change in the body, such as
        // the system prompt, is a miss.
        Path file = dir.resolve(key(spec) + ".json");
        // A miss throws rather than falling through to a live request.
        if (!Files.isReadable(file)) {
            throw new IllegalStateException("LLM cassette miss for " + spec.safeEndpoint
                    + " key=" + key(spec) + ", record it first with CYCHAT_CASSETTE_MODE=record");
        }
        try {
            JsonNode c = OM.readTree(Files.readString(file));
            return ProviderHttpTransport.HttpResult.forReplay(
                    spec.requestUri,
                    c.path("status").asInt(200),
                    c.path("responseBody").asText(""));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read LLM cassette " + file, e);
        }
    }

    public static void recordTo(Path dir, ProviderHttpTransport.RequestSpec spec,
                                ProviderHttpTransport.HttpResult result) {
        try {
            Files.createDirectories(dir);
            ObjectNode c = OM.createObjectNode();
            c.put("provider", spec.providerLabel);
            c.put("endpoint", spec.safeEndpoint);
            c.put("status", result.statusCode());
            // The request body is stored only for inspection; replay matches on the file name
            // alone.
            c.put("requestBody", spec.body);
            c.put("responseBody", result.body());
            // A later recording with the same key overwrites the earlier file.
            Files.writeString(dir.resolve(key(spec) + ".json"),
                    OM.writerWithDefaultPrettyPrinter().writeValueAsString(c));
        } catch (IOException e) {
            // Write failures do not propagate to the caller.
            LOG.log(Level.WARNING, "Failed to write LLM cassette to " + dir, e);
        }
    }

    /** Stable cassette file key for a request. */
    public static String key(ProviderHttpTransport.RequestSpec spec) {
        // Newlines separate the fields so adjacent values cannot run together into the same input.
        return sha256Hex(spec.providerLabel + "\n" + spec.safeEndpoint + "\n" + spec.body);
    }

    private static String sha256Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two lowercase hex digits, high nibble first, making 64
                // characters in all. For example, 0xAB gives "ab".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
