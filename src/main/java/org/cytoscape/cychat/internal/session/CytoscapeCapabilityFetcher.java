/*
 * Builds text and map views of Cytoscape's REST capabilities from two swagger JSON documents: the
 * core API's, fetched fresh on each summary, and the Commands API's, cached per base URL for a
 * short time. Every public entry point normalizes the base URL and fetches through the swappable
 * `fetcher`. It then parses the body with Jackson into a summary grouped by tag, a namespace list,
 * one namespace's commands, or a namespace → commands index. Fetch and parse failures come back as
 * bracketed text, a JSON error object or an empty map, never as exceptions. The static cache, TTL
 * and fetcher are shared by all callers, and the test hooks reset them.
 */
package org.cytoscape.cychat.internal.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.cytoscape.cychat.internal.runtime.CyRestConfig;

/**
 * Fetches and summarises the Cytoscape REST capability spec into a
 * compact tool-call catalogue.
 *
 * <p>Two swagger sources are merged:
 * <ul>
 *   <li><b>Core REST API</b> ({@code /swagger.json})</li>
 *   <li><b>Commands API</b> ({@code /commands/swagger.json})</li>
 * </ul>
 *
 * <p>Failure is tolerated: each section is replaced by an error note
 * rather than throwing.
 */
public final class CytoscapeCapabilityFetcher {

    /**
     * Applied to each request in `fetch`: the connection may take up to 3000 ms to open, and each
     * blocking read waits up to 5000 ms before a timeout exception turns into a failure outcome.
     */
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS    = 5_000;

    /**
     * Success is judged only by a null error message, not by the body, so a successful fetch with
     * an empty body still counts as success and is parsed.
     */
    public static final class FetchOutcome {
        private final String body;
        private final String errorMessage;

        private FetchOutcome(String body, String errorMessage) {
            this.body = body;
            this.errorMessage = errorMessage;
        }

        public static FetchOutcome success(String body) {
            return new FetchOutcome(body, null);
        }

        public static FetchOutcome failure(String errorMessage) {
            return new FetchOutcome(null, errorMessage);
        }

        public boolean success() {
            return this.errorMessage == null;
        }

        public String body() {
            return this.body;
        }

        String errorMessage() {
            return this.errorMessage;
        }
    }

    /**
     * Seam for the HTTP layer: `fetchSummary` and `fetchCommandsSwagger` call whatever is stored
     * in `fetcher`, which defaults to the private `fetch` and can be replaced through
     * `setUrlFetcherForTests`.
     */
    @FunctionalInterface
    public interface UrlFetcher {
        FetchOutcome fetch(String urlStr);
    }

    private CytoscapeCapabilityFetcher() {}

    /**
     * Fetches BOTH swagger sources and returns a merged tool-call summary.
     * Each section appears under its own heading.
     *
     * @return never null; sections that failed are replaced by an error note
     */
    public static String fetchSummary() {
        return fetchSummary(CyRestConfig.baseUrl());
    }

    /**
     * The core swagger goes straight through `fetcher` with no cache, while the Commands swagger
     * goes through `fetchCommandsSwagger` and may be served from the cache.
     */
    public static String fetchSummary(String cyrestBaseUrl) {
        String base = CyRestConfig.normalizeBaseUrl(cyrestBaseUrl);
        StringBuilder sb = new StringBuilder();

        // --- Core REST API ---
        FetchOutcome coreResult = fetcher.fetch(base + "/swagger.json");
        if (coreResult.success()) {
            sb.append("=== Cytoscape REST API (core) ===\n")
                    .append(parseSwagger(coreResult.body()))
                    .append("\n");
        } else {
            // A failed section shows its error in brackets followed by a blank line, so the
            // following heading still starts on its own line.
            sb.append("=== Cytoscape REST API (core) ===\n[")
                    .append(coreResult.errorMessage())
                    .append("]\n\n");
        }

        // --- Commands API ---
        FetchOutcome cmdResult = fetchCommandsSwagger(base);
        if (cmdResult.success()) {
            sb.append("=== Cytoscape Commands API ===\n")
                    .append(parseSwagger(cmdResult.body()))
                    .append("\n");
        } else {
            sb.append("=== Cytoscape Commands API ===\n[")
                    .append(cmdResult.errorMessage())
                    .append("]\n\n");
        }

        // Trimming removes the newline or newlines left after the last section.
        return sb.toString().trim();
    }

    /**
     * Returns the namespaces from the Commands API, sorted alphabetically.
     * Returns a JSON error object when the swagger cannot be fetched.
     */
    public static String fetchNamespaces() {
        return fetchNamespaces(CyRestConfig.baseUrl());
    }

    /**
     * Callers get two formats: a JSON error object when the fetch fails, but plain text (a list or
     * a bracketed parse note) when it succeeds.
     */
    public static String fetchNamespaces(String cyrestBaseUrl) {
        String base = CyRestConfig.normalizeBaseUrl(cyrestBaseUrl);
        FetchOutcome result = fetchCommandsSwagger(base);
        if (!result.success()) {
            return errorJson(result.errorMessage());
        }
        return parseNamespaces(result.body());
    }

    /**
     * Returns all commands that belong to {@code namespace}, one per line.
     */
    public static String fetchNamespaceCommands(String namespace) {
        return fetchNamespaceCommands(CyRestConfig.baseUrl(), namespace);
    }

    public static String fetchNamespaceCommands(String cyrestBaseUrl, String namespace) {
        // A null or blank namespace is rejected before any network call or cache lookup.
        if (namespace == null || namespace.trim().isEmpty()) {
            return "[namespace must not be empty]";
        }
        String base = CyRestConfig.normalizeBaseUrl(cyrestBaseUrl);
        FetchOutcome result = fetchCommandsSwagger(base);
        if (!result.success()) {
            return errorJson(result.errorMessage());
        }
        // The namespace is trimmed and lowercased with `Locale.ROOT` to match the lowercased first
        // tags compared in `parseNamespaceCommands`, e.g. " Network " becomes "network".
        return parseNamespaceCommands(result.body(), namespace.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Fetches the Commands swagger and builds a namespace → set-of-commands index.
     * Returns an empty map on any failure.
     */
    public static Map<String, Set<String>> loadCommandIndex(String cyrestBaseUrl) {
        // A failed fetch gives an empty map, which callers cannot tell apart from a swagger
        // document that lists no commands.
        String base = CyRestConfig.normalizeBaseUrl(cyrestBaseUrl);
        FetchOutcome result = fetchCommandsSwagger(base);
        if (!result.success()) {
            return Collections.emptyMap();
        }
        return parseCommandIndex(result.body());
    }

    /** Builds {@code namespace → { commands }} from a Commands API swagger document. */
    private static Map<String, Set<String>> parseCommandIndex(String json) {
        try {
            // Unlike the other parsers, this one takes namespaces from the path strings rather
            // than from the operations' tags.
            JsonNode root = OM.readTree(json);
            JsonNode paths = root.path("paths");
            if (paths.isMissingNode() || !paths.isObject()) {
                return Collections.emptyMap();
            }
            Map<String, Set<String>> index = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> pathIt = paths.fields();
            while (pathIt.hasNext()) {
                Map.Entry<String, JsonNode> e = pathIt.next();
                String path = e.getKey();
                String tail = stripCommandsPrefix(path);
                if (tail == null) {
                    continue;
                }
                // Worked example: "/v1/commands/network/load file" strips to "network/load file",
                // which gives namespace "network" and command "load file"; a tail with no slash
                // such as "network" is skipped, and "a/b/c" gives namespace "a" and command "b/c".
                int slash = tail.indexOf('/');
                if (slash < 0) {
                    continue;
                }
                String ns = tail.substring(0, slash).toLowerCase(Locale.ROOT);
                String cmd = tail.substring(slash + 1).trim().toLowerCase(Locale.ROOT);
                if (ns.isEmpty() || cmd.isEmpty()) {
                    continue;
                }
                // Commands that differ only in case collapse into one entry because both parts are
                // lowercased before insertion.
                index.computeIfAbsent(ns, k -> new HashSet<>()).add(cmd);
            }
            return index;
        } catch (Exception ex) {
            // Malformed JSON, or any other parse error, yields the same empty map as a failed
            // fetch.
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the part after {@code /commands/}, or the path without its leading slash
     * when there is no such prefix; null only for a null path.
     */
    private static String stripCommandsPrefix(String path) {
        // Examples: "/v1/commands/view/create" gives "view/create", and "/network/x" (no commands
        // segment) gives "network/x". The first occurrence of "/commands/" is the one used.
        if (path == null) {
            return null;
        }
        int idx = path.indexOf("/commands/");
        if (idx >= 0) {
            return path.substring(idx + "/commands/".length());
        }
        if (path.startsWith("/")) {
            return path.substring(1);
        }
        return path;
    }

    /**
     * Example: the message `bad "x"` becomes {"status":"error","message":"bad \"x\""}. A null
     * message gives an empty message string.
     */
    private static String errorJson(String message) {
        return "{\"status\":\"error\",\"message\":\""
                + escapeJson(message) + "\"}";
    }

    private static final ObjectMapper OM = new ObjectMapper();
    /**
     * The cache TTL in milliseconds, restored by `resetCommandsSwaggerCacheForTests`.
     */
    private static final long DEFAULT_COMMANDS_SWAGGER_CACHE_TTL_MS = 5_000L;

    /**
     * Volatile so that a TTL changed by the test hook is seen by threads already calling
     * `fetchCommandsSwagger`.
     */
    private static volatile long commandsSwaggerCacheTtlMs = DEFAULT_COMMANDS_SWAGGER_CACHE_TTL_MS;

    /**
     * Keyed by the normalized base URL, so each Cytoscape instance has its own cached Commands
     * swagger body.
     */
    private static final ConcurrentHashMap<String, CachedSwagger> COMMANDS_SWAGGER_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Volatile so that a replacement fetcher set by a test hook is seen by every thread on its
     * next fetch.
     */
    private static volatile UrlFetcher fetcher = CytoscapeCapabilityFetcher::fetch;

    /**
     * An entry is fresh while its age is at most the TTL. For example, an entry fetched at t=1000
     * is served at t=6000 (age 5000) but refetched at t=6001. With a TTL of 0, only calls in the
     * same millisecond hit the cache.
     */
    private static FetchOutcome fetchCommandsSwagger(String normalizedBaseUrl) {
        long now = System.currentTimeMillis();
        CachedSwagger cached = COMMANDS_SWAGGER_CACHE.get(normalizedBaseUrl);
        if (cached != null && now - cached.fetchedAtMs <= Math.max(0L, commandsSwaggerCacheTtlMs)) {
            return FetchOutcome.success(cached.body);
        }

        // A miss or an expired entry triggers a fetch. A failed refetch returns the failure even
        // when an expired body is still cached.
        FetchOutcome fetched = fetcher.fetch(normalizedBaseUrl + "/commands/swagger.json");
        if (fetched.success()) {
            // Only successes are stored, so a failure is retried on the next call. The timestamp
            // is taken before the fetch, so fetch time counts toward the entry's age. Concurrent
            // misses may each fetch, and the last `put` wins.
            COMMANDS_SWAGGER_CACHE.put(normalizedBaseUrl, new CachedSwagger(fetched.body(), now));
        }
        return fetched;
    }

    /**
     * Performs one GET request and turns every outcome into a FetchOutcome. Bad URLs, timeouts and
     * I/O errors become failure text instead of exceptions, and the connection is disconnected in
     * every case.
     */
    private static FetchOutcome fetch(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Any status outside 200–299 fails. For example, a 404 whose body says "not found"
            // produces "HTTP 404 from <url>: not found".
            if (code < 200 || code >= 300) {
                String detail = readStream(conn.getErrorStream());
                return FetchOutcome.failure(formatHttpFailure(urlStr, code, detail));
            }
            String body = readStream(conn.getInputStream());
            return FetchOutcome.success(body);
        } catch (Exception e) {
            return FetchOutcome.failure("failed to fetch " + urlStr + ": " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A null stream becomes an empty string, which covers an error response that has no body to
     * read. The stream is closed after reading, and its bytes are always decoded as UTF-8.
     */
    private static String readStream(InputStream is) throws Exception {
        if (is == null) {
            return "";
        }
        try (InputStream input = is) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String formatHttpFailure(String urlStr, int code, String body) {
        String snippet = compact(body);
        if (snippet.isEmpty()) {
            return "HTTP " + code + " from " + urlStr;
        }
        return "HTTP " + code + " from " + urlStr + ": " + snippet;
    }

    /**
     * Collapses each whitespace run into one space and caps the result at 200 characters. A
     * 250-character text becomes its first 197 characters plus "...", exactly 200 in total.
     */
    private static String compact(String text) {
        if (text == null) {
            return "";
        }
        String compacted = text.replaceAll("\\s+", " ").trim();
        if (compacted.length() <= 200) {
            return compacted;
        }
        return compacted.substring(0, 197) + "...";
    }

    /**
     * Backslashes must be replaced first. Otherwise the backslashes added before quotes and
     * newlines would be doubled again.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Immutable pair of the swagger body and the time it was fetched. Entries are replaced whole,
     * never modified.
     */
    private static final class CachedSwagger {
        private final String body;
        private final long fetchedAtMs;

        private CachedSwagger(String body, long fetchedAtMs) {
            this.body = body;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    /**
     * Restores all three pieces of shared static state (cache, TTL and fetcher), so tests do not
     * affect one another.
     */
    public static void resetCommandsSwaggerCacheForTests() {
        COMMANDS_SWAGGER_CACHE.clear();
        commandsSwaggerCacheTtlMs = DEFAULT_COMMANDS_SWAGGER_CACHE_TTL_MS;
        fetcher = CytoscapeCapabilityFetcher::fetch;
    }

    public static void setCommandsSwaggerCacheTtlMsForTests(long ttlMs) {
        // A negative TTL is clamped to 0, which makes entries expire after the millisecond they
        // were fetched in.
        commandsSwaggerCacheTtlMs = Math.max(0L, ttlMs);
    }

    public static void setUrlFetcherForTests(UrlFetcher fetcher) {
        // Passing null restores the real HTTP fetcher.
        CytoscapeCapabilityFetcher.fetcher = fetcher == null ? CytoscapeCapabilityFetcher::fetch : fetcher;
    }

    /**
     * Collects the lowercased first tag of every operation into a TreeSet, which sorts and removes
     * duplicates. Operations without tags are left out here, although `parseNamespaceCommands`
     * files them under "other". Example output: "Available namespaces (2):" followed by "  layout"
     * and "  network".
     */
    private static String parseNamespaces(String json) {
        try {
            JsonNode root = OM.readTree(json);
            JsonNode paths = root.path("paths");
            if (paths.isMissingNode() || !paths.isObject()) return "[no paths found]";

            TreeSet<String> namespaces = new TreeSet<>();
            Iterator<Map.Entry<String, JsonNode>> pathIt = paths.fields();
            while (pathIt.hasNext()) {
                JsonNode ops = pathIt.next().getValue();
                Iterator<Map.Entry<String, JsonNode>> methodIt = ops.fields();
                while (methodIt.hasNext()) {
                    JsonNode op = methodIt.next().getValue();
                    JsonNode tagsNode = op.path("tags");
                    if (tagsNode.isArray() && tagsNode.size() > 0) {
                        namespaces.add(tagsNode.get(0).asText("other").toLowerCase(Locale.ROOT));
                    }
                }
            }
            if (namespaces.isEmpty()) return "[no namespaces found]";
            StringBuilder sb = new StringBuilder("Available namespaces (" + namespaces.size() + "):\n");
            for (String ns : namespaces) sb.append("  ").append(ns).append("\n");
            return sb.toString().trim();
        } catch (Exception e) {
            return "[failed to parse namespaces: " + e.getMessage() + "]";
        }
    }

    /**
     * Lists matching operations in swagger document order, each as "METHOD path — summary".
     * Untagged operations count as namespace "other", so asking for "other" lists them.
     */
    private static String parseNamespaceCommands(String json, String namespace) {
        try {
            JsonNode root = OM.readTree(json);
            JsonNode paths = root.path("paths");
            if (paths.isMissingNode() || !paths.isObject()) return "[no paths found]";

            List<String> lines = new ArrayList<>();
            Iterator<Map.Entry<String, JsonNode>> pathIt = paths.fields();
            while (pathIt.hasNext()) {
                Map.Entry<String, JsonNode> pathEntry = pathIt.next();
                String path = pathEntry.getKey();
                Iterator<Map.Entry<String, JsonNode>> methodIt = pathEntry.getValue().fields();
                while (methodIt.hasNext()) {
                    Map.Entry<String, JsonNode> methodEntry = methodIt.next();
                    String method = methodEntry.getKey().toUpperCase();
                    JsonNode op = methodEntry.getValue();
                    JsonNode tagsNode = op.path("tags");
                    String tag = (tagsNode.isArray() && tagsNode.size() > 0)
                            ? tagsNode.get(0).asText("other").toLowerCase(Locale.ROOT) : "other";
                    if (!namespace.equals(tag)) {
                        continue;
                    }
                    String summary = op.path("summary").asText("").trim();
                    lines.add(method + " " + path + (summary.isEmpty() ? "" : " — " + summary));
                }
            }
            // No match and an unknown namespace give the same message.
            if (lines.isEmpty()) return "[namespace '" + namespace + "' not found or has no commands]";
            StringBuilder sb = new StringBuilder("[" + namespace + "] (" + lines.size() + " commands)\n");
            for (String line : lines) sb.append("  ").append(line).append("\n");
            return sb.toString().trim();
        } catch (Exception e) {
            return "[failed to parse namespace commands: " + e.getMessage() + "]";
        }
    }

    /**
     * Parses the Swagger JSON into a grouped, human-readable list.
     *
     * <p>Output format:
     * <pre>
     * [tag]
     *   GET /v1/networks — List all networks
     * </pre>
     */
    private static String parseSwagger(String json) {
        // Unlike the namespace parsers, this one does not lowercase tags, so "Network" and
        // "network" form separate groups. The TreeMap sorts them case-sensitively, with uppercase
        // first, while lines inside a group keep document order.
        try {
            JsonNode root = OM.readTree(json);
            JsonNode paths = root.path("paths");
            if (paths.isMissingNode() || !paths.isObject()) {
                return "[no paths found in swagger]";
            }

            // tag (sorted) → command lines
            TreeMap<String, List<String>> byTag = new TreeMap<>();

            Iterator<Map.Entry<String, JsonNode>> pathIt = paths.fields();
            while (pathIt.hasNext()) {
                Map.Entry<String, JsonNode> pathEntry = pathIt.next();
                String path = pathEntry.getKey();
                Iterator<Map.Entry<String, JsonNode>> methodIt = pathEntry.getValue().fields();
                while (methodIt.hasNext()) {
                    Map.Entry<String, JsonNode> methodEntry = methodIt.next();
                    String method = methodEntry.getKey().toUpperCase();
                    JsonNode op = methodEntry.getValue();

                    String summary = op.path("summary").asText("").trim();
                    // Derive tag from the swagger "tags" array, fall back to "other"
                    JsonNode tagsNode = op.path("tags");
                    String tag = (tagsNode.isArray() && tagsNode.size() > 0)
                            ? tagsNode.get(0).asText("other")
                            : "other";

                    String line = method + " " + path + (summary.isEmpty() ? "" : " — " + summary);
                    // Each operation adds exactly one line, under its first tag only, even when
                    // the operation has several tags.
                    byTag.computeIfAbsent(tag, k -> new ArrayList<>()).add(line);
                }
            }

            if (byTag.isEmpty()) {
                return "[no operations found]";
            }

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : byTag.entrySet()) {
                sb.append("[").append(entry.getKey()).append("]\n");
                for (String line : entry.getValue()) {
                    sb.append("  ").append(line).append("\n");
                }
            }
            return sb.toString().trim();

        } catch (Exception e) {
            // Parse errors become bracketed text, so `fetchSummary` still builds its section
            // instead of throwing.
            return "[failed to parse swagger: " + e.getMessage() + "]";
        }
    }
}
