/*
 * Exercises ProviderHttpTransport against a local server whose contexts cover success, SSE, 500,
 * rate-limited 429, quota 429 and a stream that stalls. The tests cover status-to-exception
 * mapping, connection failure, raw line streaming, interruption mid-stream, and recording then
 * replaying a cassette. The cassette case runs CassetteChild in a child JVM twice, because its
 * mode comes from environment variables. The release latch and stop tie the stalled handler's
 * lifetime to the end of each test.
 */
package org.cytoscape.cychat.internal.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Error mapping, streaming, Stop and the cassette, against a local server on a free port. */
class ProviderHttpTransportTest {
    private HttpServer server;
    private String base;
    /**
     * Keeps the /stall handler open until stop counts it down, or for 30 seconds at most.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", ex -> reply(ex, 200, "{\"answer\":\"hi\"}"));
        server.createContext("/sse", ex -> reply(ex, 200, "event: x\ndata: {\"a\":1}\n\ndata: [DONE]"));
        server.createContext("/fail", ex -> reply(ex, 500, "{\"error\":{\"message\":\"boom\"}}"));
        server.createContext("/limited", ex -> {
            // Retry-after is given in seconds, and the test expects it back as 7000 ms. The
            // request-id header becomes the correlation id.
            ex.getResponseHeaders().add("retry-after", "7");
            ex.getResponseHeaders().add("request-id", "req_123");
            reply(ex, 429, "{\"type\":\"error\",\"error\":{\"type\":\"rate_limit_error\"}}");
        });
        // Also a 429, but the body's error type marks a spent quota rather than a short-term
        // limit.
        server.createContext("/quota", ex -> reply(ex, 429,
                "{\"error\":{\"message\":\"You exceeded your current quota\",\"type\":\"insufficient_quota\","
                        + "\"code\":\"insufficient_quota\"}}"));
        server.createContext("/stall", ex -> {
            // Length 0 selects a chunked body with no fixed end, so the client cannot finish
            // reading early.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write("data: first\n".getBytes(StandardCharsets.UTF_8));
            // Flushed so the first line reaches the client while the handler is still waiting.
            out.flush();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Server stopping.
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @AfterEach
    void stop() {
        // Released before stop so a handler parked in /stall returns instead of waiting out its 30
        // seconds.
        release.countDown();
        if (server != null) server.stop(0);
    }

    /**
     * Every call sends the same body and bearer header, and only the URL differs.
     */
    private static ProviderHttpTransport.RequestSpec spec(String url) {
        return ProviderHttpTransport.RequestSpec.builder("Test", url, url, "{\"q\":1}")
                .header("Authorization", "Bearer k").build();
    }

    @Test
    void nonSuccessStatusesMapToProviderHttpException() throws Exception {
        startServer();
        HttpClient http = ProviderHttpTransport.newHttpClient();

        // A 200 response returns its body as raw text.
        assertEquals("{\"answer\":\"hi\"}", ProviderHttpTransport.postJson(http, spec(base + "/json")).body());

        ProviderHttpException fail = assertThrows(ProviderHttpException.class,
                () -> ProviderHttpTransport.postJson(http, spec(base + "/fail")));
        assertEquals(500, fail.statusCode());
        assertFalse(fail.isRateLimited());
        assertTrue(fail.getMessage().contains("boom"), fail.getMessage());

        ProviderHttpException limited = assertThrows(ProviderHttpException.class,
                () -> ProviderHttpTransport.postJson(http, spec(base + "/limited")));
        assertEquals(429, limited.statusCode());
        assertTrue(limited.isRateLimited());
        // 7 seconds from retry-after times 1000.
        assertEquals(7_000L, limited.retryAfterMs());
        assertEquals("req_123", limited.correlationId());
        // Taken from error.type in the JSON body.
        assertEquals("rate_limit_error", limited.providerErrorType());

        // A spent quota also comes as 429, but waiting does not clear it.
        ProviderHttpException quota = assertThrows(ProviderHttpException.class,
                () -> ProviderHttpTransport.postJson(http, spec(base + "/quota")));
        // isRateLimited is false here despite the 429 status, so callers do not retry a spent
        // quota.
        assertFalse(quota.isRateLimited());
    }

    @Test
    void unreachableServerGivesStatusMinusOne() throws Exception {
        int port;
        // Bind and close yields a port with nothing listening, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/api/chat";
        ProviderHttpException e = assertThrows(ProviderHttpException.class,
                () -> ProviderHttpTransport.postJson(ProviderHttpTransport.newHttpClient(), spec(url)));
        // -1 stands for "no HTTP status", and the plain and streaming paths both use it.
        assertEquals(-1, e.statusCode());
        e = assertThrows(ProviderHttpException.class, () -> ProviderHttpTransport.postJsonStreaming(
                ProviderHttpTransport.newHttpClient(), spec(url), line -> { }));
        assertEquals(-1, e.statusCode());
    }

    @Test
    void streamingPassesRawLinesAndFailsBeforeAnyLine() throws Exception {
        startServer();
        HttpClient http = ProviderHttpTransport.newHttpClient();
        List<String> lines = new ArrayList<>();
        ProviderHttpTransport.postJsonStreaming(http, spec(base + "/sse"), lines::add);
        // Lines arrive unparsed, including the event line and the blank separator, and the last
        // line is delivered without a trailing newline.
        assertEquals(List.of("event: x", "data: {\"a\":1}", "", "data: [DONE]"), lines);

        List<String> none = new ArrayList<>();
        ProviderHttpException e = assertThrows(ProviderHttpException.class,
                () -> ProviderHttpTransport.postJsonStreaming(http, spec(base + "/limited"), none::add));
        assertTrue(e.isRateLimited());
        // An error status throws before the line handler sees anything.
        assertTrue(none.isEmpty());
    }

    @Test
    void interruptDuringStreamPropagates() throws Exception {
        startServer();
        HttpClient http = ProviderHttpTransport.newHttpClient();
        // Stop interrupts the worker thread; here the handler does it after the first line, and
        // the server then sends nothing more until the test ends.
        long start = System.nanoTime();
        // The handler interrupts its own thread after the first line, and the server then sends
        // nothing more. The call must still end with InterruptedException.
        assertThrows(InterruptedException.class, () -> ProviderHttpTransport.postJsonStreaming(
                http, spec(base + "/stall"), line -> Thread.currentThread().interrupt()));
        // Clears the interrupt flag so it does not leak into later code on this thread.
        Thread.interrupted();
        // Under 10 seconds shows the call did not wait for the latch's 30-second timeout.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }

    /**
     * The cassette is switched on by environment variables, so a child JVM makes the calls:
     * first recording against the live server, then replaying with the server gone.
     */
    @Test
    void cassetteRecordsThenReplaysWithoutServer(@TempDir Path dir) throws Exception {
        startServer();
        String recorded = runChild("record", dir, base);
        server.stop(0);
        // Set to null so stop skips the already stopped server.
        server = null;
        // The same URL now has no listener, so matching output can only come from the files
        // recorded in dir.
        String replayed = runChild("replay", dir, base);

        assertTrue(recorded.contains("OK:{\"answer\":\"hi\"}"), recorded);
        assertTrue(recorded.contains("LINE:data: [DONE]"), recorded);
        assertTrue(recorded.contains("ERR:429:true"), recorded);
        assertEquals(recorded, replayed);
    }

    private static String runChild(String mode, Path dir, String url) throws Exception {
        // The classpath is built from the jars or directories holding the test class, the
        // transport and the three Jackson modules it needs.
        String cp = String.join(File.pathSeparator,
                codeSource(ProviderHttpTransportTest.class), codeSource(ProviderHttpTransport.class),
                codeSource(ObjectMapper.class), codeSource(JsonFactory.class), codeSource(JsonInclude.class));
        ProcessBuilder pb = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, CassetteChild.class.getName(), url);
        pb.environment().put("CYCHAT_CASSETTE_MODE", mode);
        pb.environment().put("CYCHAT_CASSETTE_DIR", dir.toString());
        // Stderr is merged, so a crash in the child appears in the output shown by failed
        // assertions.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only checks that the child finished within 60 seconds, not its exit code.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    private static String codeSource(Class<?> c) throws Exception {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /** Makes one plain, one streaming and one rate-limited call, printing what the caller sees. */
    public static final class CassetteChild {
        /**
         * The three calls run in a fixed order, so the recorded and replayed outputs can be
         * compared as whole strings.
         */
        public static void main(String[] args) throws Exception {
            HttpClient http = ProviderHttpTransport.newHttpClient();
            System.out.println("OK:" + ProviderHttpTransport.postJson(http, spec(args[0] + "/json")).body());
            ProviderHttpTransport.postJsonStreaming(http, spec(args[0] + "/sse"),
                    line -> System.out.println("LINE:" + line));
            try {
                ProviderHttpTransport.postJson(http, spec(args[0] + "/limited"));
            } catch (ProviderHttpException e) {
                System.out.println("ERR:" + e.statusCode() + ":" + e.isRateLimited());
            }
        }
    }
}
