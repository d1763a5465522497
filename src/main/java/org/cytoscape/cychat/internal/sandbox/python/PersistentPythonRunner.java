package org.cytoscape.cychat.internal.sandbox.python;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.FilePermissionSupport;

/**
 * Manages a single persistent Python process that executes multiple scripts
 * without respawning. Uses the ScriptRunnerManager's runner binary.
 *
 * <p>Communication protocol:
 * <ul>
 *   <li>Java writes JSON lines to stdin: {@code {"id":"uuid","code":"print('hi')"}}</li>
 *   <li>Python writes JSON lines to stdout: {@code {"id":"uuid","status":"success","stdout":"hi\n","stderr":"","exit_code":0,"runtime_ms":12}}</li>
 *   <li>Python writes {@code {"status":"ready"}} on startup</li>
 * </ul>
 *
 * <p>Submissions are written inside a {@code synchronized} section in {@link #execute};
 * results are matched to requests by ID in a background reader thread.</p>
 */
public final class PersistentPythonRunner {

    private static final Logger LOG = Logger.getLogger(PersistentPythonRunner.class.getName());
    private static final ObjectMapper OM = new ObjectMapper();
    private static final long DEFAULT_TIMEOUT_SEC = 60;
    private static final long STARTUP_TIMEOUT_MS = 10_000;

    private final ScriptRunnerManager runnerManager;
    private volatile Process process;
    private volatile BufferedWriter writer;
    private volatile BufferedReader reader;
    private volatile Thread readerThread;
    private volatile boolean alive;
    private volatile Path workerScript;

    /** Pending execution futures keyed by request ID. */
    private final ConcurrentHashMap<String, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();

    /**
     * Diagnostic detail captured by the most recent failed {@link #start()} call.
     *
     * <p>Populated whenever {@code start()} returns {@code false}. Reports the worker's
     * stderr (if the process exited before sending {@code {"status": "ready"}}), the
     * unexpected ready line (if any), or the exception thrown during spawn. Empty
     * when no failure has occurred since construction.</p>
     */
    private volatile String lastFailureDetail = "";

    public PersistentPythonRunner(ScriptRunnerManager runnerManager) {
        this.runnerManager = runnerManager;
    }

    /**
     * Returns the diagnostic detail from the most recent {@link #start()} failure.
     *
     * <p>If no failure has occurred, the value is the empty string ({@code ""}).</p>
     */
    public String getLastFailureDetail() {
        return lastFailureDetail;
    }

    /**
     * Starts the persistent Python worker process.
     * Prepares the worker script, waits for the ready handshake, and starts the reader thread.
     *
     * @return true if the worker started successfully
     */
    public synchronized boolean start() {
        // Repeated calls while the worker is running are no-ops.
        if (alive && process != null && process.isAlive()) {
            return true;
        }
        // A worker that died on its own is cleaned up (process, extracted script) before restarting.
        if (process != null) {
            stop();
        }

        try {
            // Extract persistent worker script from classpath
            workerScript = extractWorkerScript();

            // Launch: runner-bin --script worker.py --timeout 3600
            List<String> baseCmd = List.of(
                    runnerManager.getRunnerPath().toAbsolutePath().toString(),
                    "--script", workerScript.toAbsolutePath().toString(),
                    "--timeout", "3600"
            );

            ProcessBuilder pb = new ProcessBuilder(baseCmd);
            // Stderr stays separate so nothing but worker JSON lines reaches the stdout reader.
            pb.redirectErrorStream(false);

            process = pb.start();
            // Both streams must exist before readReadySignal, which reads through the reader
            // field.
            writer = new BufferedWriter(
                    new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));

            // Capture worker stderr so failed-start diagnostics can be surfaced.
            // Bounded so a runaway worker cannot exhaust memory.
            final int stderrCaptureLimit = 8192;
            final ByteArrayOutputStream stderrCapture = new ByteArrayOutputStream();
            final Thread stderrDrainer = new Thread(() -> {
                try (var is = process.getErrorStream()) {
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = is.read(buf)) >= 0) {
                        synchronized (stderrCapture) {
                            // Once 8192 bytes are held, the loop keeps reading but discards the
                            // data, so the worker never blocks on a full stderr pipe.
                            int remaining = stderrCaptureLimit - stderrCapture.size();
                            if (remaining > 0) {
                                stderrCapture.write(buf, 0, Math.min(n, remaining));
                            }
                        }
                    }
                } catch (IOException e) {
                    LOG.log(Level.FINE, "Persistent worker stderr drain ended", e);
                }
            }, "PersistentPythonStderr");
            stderrDrainer.setDaemon(true);
            stderrDrainer.start();

            // Wait for handshake
            String readyLine = readReadySignal();
            if (readyLine == null) {
                String stderrText = drainStderrSnapshot(stderrCapture, stderrDrainer);
                lastFailureDetail = "Worker exited before sending ready signal."
                        + (stderrText.isEmpty() ? " No stderr captured (process died too quickly)."
                        : " stderr:\n" + stderrText);
                LOG.warning("Persistent worker exited before sending ready signal"
                        + (stderrText.isEmpty() ? " (no stderr captured)"
                        : ". Captured stderr:\n" + stderrText));
                // stop() is reentrant here through the shared monitor and also deletes the
                // extracted script and fails pending futures.
                stop();
                return false;
            }

            // Invalid JSON throws and is reported through the catch below as a spawn failure.
            JsonNode ready = OM.readTree(readyLine);
            // A missing status reads as the empty string, which counts as not ready.
            if (!"ready".equals(ready.path("status").asText())) {
                String stderrText = drainStderrSnapshot(stderrCapture, stderrDrainer);
                lastFailureDetail = "Worker emitted unexpected ready line: " + readyLine
                        + (stderrText.isEmpty() ? "" : "\nstderr:\n" + stderrText);
                LOG.warning("Persistent worker unexpected ready: " + readyLine
                        + (stderrText.isEmpty() ? "" : "\nstderr:\n" + stderrText));
                stop();
                return false;
            }

            // Set before the reader thread starts, because readLoop exits at once while alive is
            // false.
            alive = true;

            // Start background reader thread
            readerThread = new Thread(this::readLoop, "PersistentPythonReader");
            readerThread.setDaemon(true);
            readerThread.start();

            LOG.info("Persistent Python worker started");
            return true;

        } catch (Exception e) {
            // Preserve the exception class and message in the failure detail.
            lastFailureDetail = "Spawn threw " + e.getClass().getSimpleName()
                    + ": " + (e.getMessage() == null ? "(no message)" : e.getMessage());
            LOG.log(Level.WARNING, "Failed to start persistent Python worker", e);
            stop();
            return false;
        }
    }

    /**
     * Shuts down the persistent worker process.
     * Sends a shutdown sentinel, then destroys the process if needed.
     */
    public synchronized void stop() {
        // Cleared first so readLoop stops and an IOException from the closed stream is not logged
        // as a warning.
        alive = false;

        // Send shutdown sentinel
        if (writer != null) {
            try {
                ObjectNode shutdown = OM.createObjectNode();
                shutdown.put("id", "shutdown");
                shutdown.put("code", "__SHUTDOWN__");
                writer.write(OM.writeValueAsString(shutdown));
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                LOG.log(Level.FINE, "Failed to send shutdown sentinel to persistent worker", e);
            }
        }

        if (process != null) {
            try {
                // Gives the worker up to 3 s to exit on the sentinel before it is killed.
                process.waitFor(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            process = null;
        }

        writer = null;
        reader = null;

        // Clean up worker script
        Path script = workerScript;
        workerScript = null;
        if (script != null) {
            try {
                Files.deleteIfExists(script);
            } catch (IOException e) {
                LOG.log(Level.FINE, "Failed to delete persistent worker script " + script, e);
            }
        }

        // Fail all pending futures
        pending.forEach((id, future) -> future.completeExceptionally(
                new IOException("Worker stopped")));
        pending.clear();
    }

    /**
     * Returns true if the persistent worker is running and accepting commands.
     */
    public boolean isAlive() {
        return alive && process != null && process.isAlive();
    }

    /**
     * Executes a Python script in the persistent worker.
     *
     * @param code      the Python code to execute
     * @param timeoutMs timeout in milliseconds (null = default)
     * @param workdir   working directory (null = default)
     * @param validate  whether to run AST validation
     * @param baseUrl   the CyREST base URL
     * @return the execution result, an error result if the caller was interrupted, or null if
     *         the worker is not alive or execution failed
     */
    ShellExecutor.PythonResult execute(String code, Long timeoutMs, String workdir,
                                       boolean validate, String baseUrl) {
        // Not synchronized as a whole, so several callers can wait for results at once; only the
        // write is serialized.
        if (!isAlive()) {
            return null;
        }

        String id = UUID.randomUUID().toString();
        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        // Registered before the request is written, so the reader thread can never see a result
        // whose future does not exist yet.
        pending.put(id, future);

        try {
            // Build request
            long timeoutSec = (timeoutMs != null && timeoutMs > 0)
                    ? Math.max(1, timeoutMs / 1000) : DEFAULT_TIMEOUT_SEC;

            ObjectNode request = OM.createObjectNode();
            request.put("id", id);
            request.put("code", code);
            request.put("workdir", workdir != null ? workdir : "");
            request.put("timeout", timeoutSec);
            request.put("validate", validate);
            if (baseUrl != null && !baseUrl.isEmpty()) {
                request.put("base_url", baseUrl);
            }

            // Send to worker
            synchronized (this) {
                // Null once stop() has run; the caller gets null rather than an exception, and the
                // catch-less return still leaves the id in pending until stop() or readLoop clears
                // it.
                if (writer == null) {
                    return null;
                }
                writer.write(OM.writeValueAsString(request));
                writer.newLine();
                writer.flush();
            }

            // Wait for result (timeout + margin)
            long waitMs = (timeoutMs != null && timeoutMs > 0)
                    ? timeoutMs + 5000 : (DEFAULT_TIMEOUT_SEC + 5) * 1000;
            JsonNode result = future.get(waitMs, TimeUnit.MILLISECONDS);

            // Parse result into PythonResult
            boolean rejected = result.path("rejected").asBoolean(false);
            return new ShellExecutor.PythonResult(
                    result.path("status").asText("error"),
                    result.path("stdout").asText(""),
                    result.path("stderr").asText(""),
                    result.path("exit_code").asInt(0),
                    result.path("runtime_ms").asLong(0),
                    rejected
            );

        } catch (InterruptedException e) {
            // A Stop keeps its interrupt and gets a result, not null, so ShellExecutor does not
            // run the code again in a subprocess while the worker may still be running it.
            pending.remove(id);
            Thread.currentThread().interrupt();
            return new ShellExecutor.PythonResult("error", "", "Execution interrupted", -1, 0, false);
        } catch (Exception e) {
            // Removing the id on timeout or failure means a late result for it finds no future and
            // is dropped by readLoop.
            pending.remove(id);
            LOG.log(Level.FINE, "Persistent worker execution failed", e);
            return null;
        }
    }

    /**
     * Background reader loop: reads JSON response lines from the worker's stdout
     * and completes the corresponding pending futures.
     */
    private void readLoop() {
        try {
            String line;
            // Ends on EOF, or on the next line read after stop() clears alive; either way the
            // finally block fails whatever is still pending.
            while (alive && (line = reader.readLine()) != null) {
                Envelope env = parseEnvelope(line);
                switch (env.kind) {
                    case RESULT -> {
                        CompletableFuture<JsonNode> future = pending.remove(env.resultId);
                        if (future != null) {
                            future.complete(env.node);
                        }
                    }
                    case UNKNOWN -> {
                        // Envelopes without an id are discarded.
                    }
                    case MALFORMED -> {
                        // Isolate the failure to this single line; the reader loop continues.
                        LOG.log(Level.FINE, "Worker emitted malformed line: {0}", line);
                    }
                }
            }
        } catch (IOException e) {
            if (alive) {
                LOG.log(Level.WARNING, "Persistent worker reader loop error", e);
            }
        } finally {
            // Any caller still waiting in execute gets an exceptional completion here and returns
            // null instead of waiting out its full timeout.
            alive = false;
            pending.forEach((id, future) -> future.completeExceptionally(
                    new IOException("Worker disconnected")));
            pending.clear();
        }
    }

    /**
     * Classification of a single line read from the persistent worker's stdout.
     */
    public enum EnvelopeKind {
        /** Final result envelope for an execution -- has a non-empty `id` field. */
        RESULT,
        /** Unknown or stream-style envelope -- no `id` or empty `id`. */
        UNKNOWN,
        /** Line was not valid JSON or could not be parsed. */
        MALFORMED
    }

    /**
     * Parsed envelope from a worker stdout line.
     */
    public static final class Envelope {
        public final EnvelopeKind kind;
        public final String resultId;        // null unless kind == RESULT
        public final JsonNode node;          // null unless parseable JSON

        public Envelope(EnvelopeKind kind, String resultId, JsonNode node) {
            this.kind = kind;
            this.resultId = resultId;
            this.node = node;
        }
    }

    /**
     * Parses a single NDJSON line read from the persistent worker.
     *
     * <p>Static and side-effect-free.
     * Returns {@link EnvelopeKind#MALFORMED} for null or unparseable lines (never throws).
     * Returns {@link EnvelopeKind#UNKNOWN} for valid JSON without a usable {@code id} field.</p>
     *
     * @param line one line from worker stdout (may be null on EOF)
     * @return a parsed envelope; never null
     */
    public static Envelope parseEnvelope(String line) {
        if (line == null) {
            return new Envelope(EnvelopeKind.MALFORMED, null, null);
        }
        try {
            JsonNode node = OM.readTree(line);
            // Blank input and the JSON literal null both land here as MALFORMED.
            if (node == null || node.isMissingNode() || node.isNull()) {
                return new Envelope(EnvelopeKind.MALFORMED, null, null);
            }
            // Only a non-empty id makes a RESULT; a missing or empty id gives UNKNOWN and is
            // discarded by readLoop.
            String id = node.path("id").asText("");
            if (!id.isEmpty()) {
                return new Envelope(EnvelopeKind.RESULT, id, node);
            }
            return new Envelope(EnvelopeKind.UNKNOWN, null, node);
        } catch (Exception e) {
            return new Envelope(EnvelopeKind.MALFORMED, null, null);
        }
    }

    /**
     * Tries to join the stderr drainer for a short grace period, then returns
     * whatever was captured so far (at most 8 KB), stripped of surrounding whitespace.
     */
    private static String drainStderrSnapshot(ByteArrayOutputStream capture, Thread drainer) {
        try {
            // The drainer finishes only after the process closes stderr; after 500 ms whatever was
            // captured so far is returned.
            drainer.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (capture) {
            return capture.toString(StandardCharsets.UTF_8).strip();
        }
    }

    /**
     * Reads the ready signal from stdout with a timeout, using a separate thread
     * to avoid blocking indefinitely.
     */
    private String readReadySignal() throws Exception {
        CompletableFuture<String> readyFuture = new CompletableFuture<>();
        Thread readyReader = new Thread(() -> {
            try {
                // On timeout this thread stays blocked until stop() kills the process and its
                // stdout reaches EOF.
                readyFuture.complete(reader.readLine());
            } catch (Exception e) {
                readyFuture.completeExceptionally(e);
            }
        }, "PersistentPythonReady");
        readyReader.setDaemon(true);
        readyReader.start();

        try {
            // A read error surfaces as ExecutionException and a timeout as IOException; both reach
            // the catch in start().
            return readyFuture.get(STARTUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new IOException("Timed out waiting for persistent worker ready signal", e);
        }
    }

    /**
     * Extracts the persistent_worker.py script from the classpath to a temp file.
     */
    private Path extractWorkerScript() throws IOException {
        try (var is = getClass().getClassLoader().getResourceAsStream(
                "python/persistent_worker.py")) {
            if (is == null) {
                throw new IOException("persistent_worker.py not found in resources");
            }
            Path tmp = Files.createTempFile(AppPaths.getTempDir(), "persistent_worker_", ".py");
            // Permissions are tightened before the script content is written.
            FilePermissionSupport.tightenFile(tmp);
            Files.write(tmp, is.readAllBytes());
            return tmp;
        }
    }
}
