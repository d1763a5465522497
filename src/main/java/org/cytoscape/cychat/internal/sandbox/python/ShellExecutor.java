/*
 * Runs Python code snippets through an external script-runner executable and turns its JSON reply
 * into a PythonResult. executePython checks its inputs and tries a live persistent runner first.
 * Otherwise it writes the code to a temporary file and runs a validator script on it, then an
 * executor script, both through the runner. Each runner call is a child process whose stdout must
 * be one JSON object. The two extracted scripts are cached in static volatile paths behind
 * double-checked locks, so concurrent callers share one extraction per script.
 */
package org.cytoscape.cychat.internal.sandbox.python;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.CyRestConfig;
import org.cytoscape.cychat.internal.runtime.FilePermissionSupport;

/**
 * Static-only utility; the private constructor prevents instances, and all state is the shared
 * script cache below.
 */
public final class ShellExecutor {
    private static final Logger LOG = Logger.getLogger(ShellExecutor.class.getName());
    /**
     * Used when the caller gives no timeout or a non-positive one; larger requests are clamped to
     * MAX_TIMEOUT_MS (five minutes) by sanitizeTimeout.
     */
    private static final long DEFAULT_TIMEOUT_MS = 60_000;
    private static final long MAX_TIMEOUT_MS = 5 * 60_000;

    /**
     * Per-stream character limit applied by PythonResult.toToolResult to stdout and to stderr
     * separately.
     */
    static final int MAX_TOOL_OUTPUT_CHARS = 12_000;

    private static final ObjectMapper OM = new ObjectMapper();
    /**
     * Each lock guards extraction of one script, so the validator and the executor can be
     * extracted at the same time.
     */
    private static final Object VALIDATOR_LOCK = new Object();
    /**
     * Volatile so that a path published inside the lock is seen by the unlocked fast-path read in
     * other threads.
     */
    private static volatile Path cachedValidatorScript;
    private static final Object EXECUTOR_LOCK = new Object();
    private static volatile Path cachedExecutorScript;

    private ShellExecutor() {
    }

    /**
     * Immutable outcome of one execution; a null status becomes "error" and null streams become
     * empty strings. rejected marks input that was refused before any code ran.
     */
    public static final class PythonResult {
        public final String status;
        public final String stdout;
        public final String stderr;
        public final int exitCode;
        public final long runtimeMs;
        public final boolean rejected;

        public PythonResult(String status, String stdout, String stderr, int exitCode, long runtimeMs, boolean rejected) {
            this.status = status == null ? "error" : status;
            this.stdout = stdout == null ? "" : stdout;
            this.stderr = stderr == null ? "" : stderr;
            this.exitCode = exitCode;
            this.runtimeMs = runtimeMs;
            this.rejected = rejected;
        }

        /**
         * Serializes the result as a JSON object with snake_case keys, so callers receive a string
         * rather than this object.
         */
        public String toToolResult() {
            ObjectNode out = OM.createObjectNode();
            out.put("status", this.status);
            out.put("stdout", truncateOutput(this.stdout));
            out.put("stderr", truncateOutput(this.stderr));
            out.put("exit_code", this.exitCode);
            out.put("runtime_ms", this.runtimeMs);
            out.put("rejected", this.rejected);
            return out.toString();
        }

        /**
         * Keeps the head and tail and drops the middle. Example: 20,000 chars gives the first
         * 6,000, a marker saying 8,000 chars were truncated, then the last 6,000, so the result
         * slightly exceeds the limit by the marker's length.
         */
        private static String truncateOutput(String text) {
            if (text == null || text.length() <= MAX_TOOL_OUTPUT_CHARS) {
                return text;
            }
            int half = MAX_TOOL_OUTPUT_CHARS / 2;
            return text.substring(0, half)
                    + "\n\n...[truncated " + (text.length() - MAX_TOOL_OUTPUT_CHARS) + " chars]...\n\n"
                    + text.substring(text.length() - half);
        }

    }

    /**
     * Convenience overloads fill the missing arguments with null or false; with no persistent
     * runner, execution always goes through a subprocess.
     */
    public static PythonResult executePython(String code,
                                             Long timeoutMs,
                                             String workdir,
                                             Path workspaceRoot,
                                             ScriptRunnerManager runnerManager) {
        return executePython(code, timeoutMs, workdir, workspaceRoot, runnerManager, null, false);
    }

    public static PythonResult executePython(String code,
                                             Long timeoutMs,
                                             String workdir,
                                             Path workspaceRoot,
                                             ScriptRunnerManager runnerManager,
                                             boolean notebookMode) {
        return executePython(code, timeoutMs, workdir, workspaceRoot, runnerManager, null, notebookMode);
    }

    public static PythonResult executePython(String code,
                                             Long timeoutMs,
                                             String workdir,
                                             Path workspaceRoot,
                                             ScriptRunnerManager runnerManager,
                                             String cyrestBaseUrl,
                                             boolean notebookMode) {
        return executePython(code, timeoutMs, workdir, workspaceRoot, runnerManager,
                cyrestBaseUrl, notebookMode, null);
    }

    /**
     * Input problems return a rejected result instead of throwing. The order matters: the
     * workspace must exist before the workdir is checked against it.
     */
    public static PythonResult executePython(String code,
                                             Long timeoutMs,
                                             String workdir,
                                             Path workspaceRoot,
                                             ScriptRunnerManager runnerManager,
                                             String cyrestBaseUrl,
                                             boolean notebookMode,
                                             PersistentPythonRunner persistentRunner) {
        if (runnerManager == null) {
            return rejected("script-runner is not initialized");
        }
        if (code == null || code.trim().isEmpty()) {
            return rejected("Empty Python code.");
        }
        if (workspaceRoot == null) {
            return rejected("Workspace root is unavailable.");
        }

        // The workspace is normalized here because resolveWorkdir compares normalized paths with
        // startsWith against it.
        Path normalizedWorkspace = workspaceRoot.toAbsolutePath().normalize();
        if (!Files.isDirectory(normalizedWorkspace)) {
            return rejected("Workspace directory not found: " + normalizedWorkspace);
        }

        long effectiveTimeoutMs = sanitizeTimeout(timeoutMs);
        Path effectiveWorkdir = resolveWorkdir(workdir, normalizedWorkspace);
        if (effectiveWorkdir == null) {
            return rejected("workdir must be inside workspace: " + normalizedWorkspace);
        }

        // Try the persistent runner first; fall back to a subprocess if it gives no result.
        if (persistentRunner != null && persistentRunner.isAlive() && !notebookMode) {
            String normalizedBaseUrl = CyRestConfig.normalizeBaseUrl(cyrestBaseUrl);
            PythonResult persistent = persistentRunner.execute(
                    code, effectiveTimeoutMs, effectiveWorkdir.toString(), true, normalizedBaseUrl);
            if (persistent != null) {
                return persistent;
            }
            LOG.fine("Persistent runner unavailable, falling back to subprocess");
        }

        Path snippet = null;

        try {
            // Permissions are tightened right after the empty file is created, before the code is
            // written into it.
            snippet = Files.createTempFile(AppPaths.getTempDir(), "agent_snippet_", ".py");
            FilePermissionSupport.tightenFile(snippet);
            Files.writeString(snippet, code, StandardCharsets.UTF_8);

            // Validation always runs before execution on the subprocess path; a rejected
            // validation is returned unchanged and the executor never starts.
            Path validator = getOrExtractValidatorScript();
            PythonResult validation = runValidation(runnerManager.getRunnerPath(), validator,
                    snippet, effectiveWorkdir, CyRestConfig.normalizeBaseUrl(cyrestBaseUrl), notebookMode);
            if (validation.rejected) {
                return validation;
            }

            // Extracting the executor also places persistent_worker.py beside it.
            Path executor = getOrExtractExecutorScript();

            List<String> cmd = buildRunnerCommand(runnerManager.getRunnerPath(), executor,
                    effectiveTimeoutMs, effectiveWorkdir);
            cmd.add("--args");
            cmd.add(snippet.toAbsolutePath().toString());


            // Gives the runner room to enforce its own timeout and report JSON before Java kills
            // it. Example: 60,000 ms gives 60 + 10 = 70 s; 5,000 ms gives 15, raised to the 30 s
            // floor.
            long waitSec = Math.max(30, millisToSecondsCeil(effectiveTimeoutMs) + 10);
            Map<String, String> env = new HashMap<String, String>();
            // Unlike runValidation, this path sets CYCHAT_BASE_URL without checking for an empty
            // value.
            env.put("CYCHAT_BASE_URL", CyRestConfig.normalizeBaseUrl(cyrestBaseUrl));
            if (notebookMode) {
                env.put("CYCHAT_NOTEBOOK_MODE", "1");
            }
            return executeRunnerJson(cmd, waitSec, env);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Runner execution failed in workspace " + effectiveWorkdir, e);
            return new PythonResult("error", "", "Runner execution error: " + e.getMessage(), -1, 0, false);
        } finally {
            // Runs on every exit, including the early validation return; snippet stays null if
            // temp-file creation failed.
            safeDelete(snippet);
        }
    }

    /**
     * The timeout is passed in seconds as a decimal with a floor of 1.0: 2,500 ms gives "2.5", 500
     * ms gives "1.0", 60,000 ms gives "60.0". Callers append any "--args" after this base list.
     */
    public static List<String> buildRunnerCommand(Path runnerPath, Path scriptPath, long timeoutMs, Path workdir) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(runnerPath.toAbsolutePath().toString());
        cmd.add("--script");
        cmd.add(scriptPath.toAbsolutePath().toString());
        cmd.add("--timeout");
        cmd.add(String.valueOf(Math.max(1d, timeoutMs / 1000d)));
        cmd.add("--workdir");
        cmd.add(workdir.toAbsolutePath().toString());
        return cmd;
    }

    private static PythonResult runValidation(Path runnerPath, Path validatorScript,
                                             Path snippet, Path workdir,
                                             String cyrestBaseUrl) throws Exception {
        // Same as the full form with notebook mode off.
        return runValidation(runnerPath, validatorScript, snippet, workdir, cyrestBaseUrl, false);
    }

    private static PythonResult runValidation(Path runnerPath, Path validatorScript,
                                             Path snippet, Path workdir,
                                             String cyrestBaseUrl,
                                             boolean notebookMode) throws Exception {
        // Validation uses a fixed 30 s runner timeout, whatever the caller asked for, and a 45 s
        // process wait below.
        List<String> cmd = buildRunnerCommand(runnerPath, validatorScript, 30_000, workdir);
        cmd.add("--args");
        cmd.add(snippet.toAbsolutePath().toString());

        Map<String, String> env = new HashMap<String, String>();
        if (cyrestBaseUrl != null && !cyrestBaseUrl.isEmpty()) {
            env.put("CYCHAT_BASE_URL", cyrestBaseUrl);
        }
        if (notebookMode) {
            env.put("CYCHAT_NOTEBOOK_MODE", "1");
        }
        // null and an empty map behave the same in runCommand: the child inherits the parent
        // environment unchanged.
        if (env.isEmpty()) {
            env = null;
        }
        PythonResult outer = executeRunnerJson(cmd, 45, env);

        // A runner failure or timeout counts as rejection, so code never runs when its validation
        // could not finish.
        if (!"success".equals(outer.status)) {
            return rejected("AST validation failed: "
                    + (outer.stderr.isEmpty() ? outer.stdout : outer.stderr));
        }

        // The reply is nested: the runner's JSON carries the validator's own JSON as text in its
        // stdout field.
        JsonNode validatorOut = parseJsonOrNull(outer.stdout);
        if (validatorOut == null) {
            return rejected("AST validator returned invalid JSON.");
        }
        // A missing or non-boolean "valid" field counts as invalid.
        if (!validatorOut.path("valid").asBoolean(false)) {
            return rejected("AST validation rejected code: "
                    + validatorOut.path("reason").asText("unknown reason"));
        }
        // On acceptance the runner's success result is returned; the caller only reads its
        // rejected flag.
        return outer;
    }

    private static PythonResult executeRunnerJson(List<String> command, long waitSeconds) throws Exception {
        return executeRunnerJson(command, waitSeconds, null);
    }

    /**
     * A timeout yields status "timeout" with exit -1 and the wait budget as runtime (45 s becomes
     * 45,000 ms). Output that is not JSON yields "error" with the raw stdout. Otherwise the
     * runner's fields are used, with the process exit code as fallback for exit_code.
     */
    private static PythonResult executeRunnerJson(List<String> command, long waitSeconds,
                                                  Map<String, String> extraEnv) throws Exception {
        CommandCapture cap = runCommand(command, waitSeconds, extraEnv);
        if (!cap.finished) {
            return new PythonResult("timeout", cap.stdout, cap.stderr, -1, waitSeconds * 1000, false);
        }

        JsonNode json = parseJsonOrNull(cap.stdout);
        if (json == null) {
            String stderr = cap.stderr.isEmpty() ? ("script-runner returned invalid JSON: " + cap.stdout) : cap.stderr;
            return new PythonResult("error", cap.stdout, stderr, cap.exitCode, 0, false);
        }

        return new PythonResult(
                json.path("status").asText("error"),
                json.path("stdout").asText(""),
                json.path("stderr").asText(""),
                json.path("exit_code").asInt(cap.exitCode),
                json.path("runtime_ms").asLong(0),
                false
        );
    }

    private static CommandCapture runCommand(List<String> cmd, long waitSeconds) throws Exception {
        return runCommand(cmd, waitSeconds, null);
    }

    /**
     * Both streams are drained on their own threads while waiting, so a child that fills a pipe
     * buffer cannot stall before waitFor returns. The one-element arrays let the lambdas hand back
     * their text, which is trimmed.
     */
    private static CommandCapture runCommand(List<String> cmd, long waitSeconds,
                                             Map<String, String> extraEnv) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Kept separate so stdout holds only the runner's JSON and stderr text cannot corrupt
        // parsing.
        pb.redirectErrorStream(false);
        if (extraEnv != null && !extraEnv.isEmpty()) {
            pb.environment().putAll(extraEnv);
        }
        Process p = pb.start();

        final String[] out = {""};
        final String[] err = {""};

        Thread stdoutReader = new Thread(() -> {
            try (InputStream is = p.getInputStream()) {
                out[0] = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Failed to read script-runner stdout", e);
            }
        });

        Thread stderrReader = new Thread(() -> {
            try (InputStream is = p.getErrorStream()) {
                err[0] = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Failed to read script-runner stderr", e);
            }
        });

        // Daemon readers cannot keep the JVM alive if a child's pipes never close.
        stdoutReader.setDaemon(true);
        stderrReader.setDaemon(true);
        stdoutReader.start();
        stderrReader.start();

        boolean finished;
        try {
            // A wait below one second is raised to one.
            finished = p.waitFor(Math.max(1, waitSeconds), TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw ie;
        }
        if (!finished) {
            p.destroyForcibly();
        }

        // Joins are bounded at five seconds each, so a pipe held open by a leftover process cannot
        // block the return indefinitely.
        stdoutReader.join(5_000);
        stderrReader.join(5_000);

        if (!finished) {
            // A timed-out run reports exit code -1 with whatever output was captured before the
            // kill.
            return new CommandCapture(out[0], err[0], -1, false);
        }
        return new CommandCapture(out[0], err[0], p.exitValue(), true);
    }

    private static final class CommandCapture {
        final String stdout;
        final String stderr;
        final int exitCode;
        final boolean finished;

        CommandCapture(String stdout, String stderr, int exitCode, boolean finished) {
            this.stdout = stdout == null ? "" : stdout;
            this.stderr = stderr == null ? "" : stderr;
            this.exitCode = exitCode;
            this.finished = finished;
        }
    }

    /**
     * Blank text and text that fails to parse both return null, and the parse error is logged only
     * at FINE. Callers then treat the output as raw text.
     */
    private static JsonNode parseJsonOrNull(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return OM.readTree(text);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Non-JSON worker response line, treating as raw text", e);
            return null;
        }
    }

    /**
     * The cache is reused only while both extracted files still exist; if either is gone, both are
     * extracted again. Re-checking inside the lock means only one waiting thread extracts.
     */
    private static Path getOrExtractExecutorScript() throws IOException {
        Path cached = cachedExecutorScript;
        boolean cacheUsable = cached != null
                && Files.isRegularFile(cached)
                && Files.isRegularFile(cached.resolveSibling("persistent_worker.py"));
        if (cacheUsable) {
            return cached;
        }
        synchronized (EXECUTOR_LOCK) {
            cached = cachedExecutorScript;
            cacheUsable = cached != null
                    && Files.isRegularFile(cached)
                    && Files.isRegularFile(cached.resolveSibling("persistent_worker.py"));
            if (cacheUsable) {
                return cached;
            }
            // A fixed "exec" directory under the app temp dir, so re-extraction overwrites the
            // same two files rather than creating new ones.
            Path dir = AppPaths.getTempDir().resolve("exec");
            FilePermissionSupport.ensurePrivateDirectory(dir);
            // The cached path is published only after both files are written, so the fast path
            // never sees a half-finished extraction.
            extractResourceTo(dir.resolve("persistent_worker.py"), "python/persistent_worker.py");
            Path executor = dir.resolve("run_snippet.py");
            extractResourceTo(executor, "python/run_snippet.py");
            cachedExecutorScript = executor;
            return executor;
        }
    }

    /**
     * A missing classpath resource raises IOException; an existing target is overwritten.
     */
    private static void extractResourceTo(Path target, String resourcePath) throws IOException {
        try (InputStream is = ShellExecutor.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            Files.write(target, is.readAllBytes());
            FilePermissionSupport.tightenFile(target);
        }
    }

    private static Path extractResourceToTemp(String resourcePath) throws IOException {
        try (InputStream is = ShellExecutor.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            // The resource's file name is kept as the suffix, e.g.
            // agent_resource_<random>_validate_snippet.py, so each extraction gets a distinct
            // file.
            Path tmp = Files.createTempFile(AppPaths.getTempDir(), "agent_resource_", "_" + Path.of(resourcePath).getFileName());
            FilePermissionSupport.tightenFile(tmp);
            Files.write(tmp, is.readAllBytes());
            return tmp;
        }
    }

    /**
     * Unlike the executor, each extraction creates a new uniquely named temp file and registers it
     * for deletion at JVM exit.
     */
    private static Path getOrExtractValidatorScript() throws IOException {
        Path cached = cachedValidatorScript;
        if (cached != null && Files.isRegularFile(cached)) {
            return cached;
        }
        synchronized (VALIDATOR_LOCK) {
            cached = cachedValidatorScript;
            if (cached != null && Files.isRegularFile(cached)) {
                return cached;
            }
            Path extracted = extractResourceToTemp("python/validate_snippet.py");
            extracted.toFile().deleteOnExit();
            cachedValidatorScript = extracted;
            return extracted;
        }
    }

    public static Path getOrExtractValidatorScriptForTests() throws IOException {
        return getOrExtractValidatorScript();
    }

    /**
     * Clears only the pointer; the previously extracted file stays on disk and the next call
     * extracts a fresh copy.
     */
    public static void resetValidatorScriptCacheForTests() {
        cachedValidatorScript = null;
    }

    private static long sanitizeTimeout(Long timeoutMs) {
        if (timeoutMs == null || timeoutMs <= 0) {
            return DEFAULT_TIMEOUT_MS;
        }
        return Math.min(timeoutMs, MAX_TIMEOUT_MS);
    }

    /**
     * Rounds up to whole seconds with a minimum of one: 1,001 ms gives 2, 0 gives 1.
     */
    private static long millisToSecondsCeil(long ms) {
        return Math.max(1, (ms + 999) / 1000);
    }

    /**
     * Returns null when the workdir would fall outside the workspace or is not an existing
     * directory. A blank workdir means the workspace itself, and relative paths resolve against
     * it. Normalizing first makes "../other" fail the check. Path.startsWith compares whole name
     * elements, so "/ws2" is not inside "/ws".
     */
    private static Path resolveWorkdir(String workdir, Path workspaceRoot) {
        Path candidate = (workdir == null || workdir.trim().isEmpty())
                ? workspaceRoot
                : Path.of(workdir.trim());

        if (!candidate.isAbsolute()) {
            candidate = workspaceRoot.resolve(candidate);
        }
        Path normalized = candidate.toAbsolutePath().normalize();
        if (!normalized.startsWith(workspaceRoot)) {
            return null;
        }
        if (!Files.isDirectory(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Tolerates null and logs delete failures at FINE, so cleanup in a finally block never
     * replaces the real result with an exception.
     */
    private static void safeDelete(Path p) {
        if (p == null) {
            return;
        }
        try {
            Files.deleteIfExists(p);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Failed to delete temporary runner file " + p, e);
        }
    }

    /**
     * Refusals use status "error", exit -1 and rejected=true, with the reason carried in stderr.
     */
    private static PythonResult rejected(String reason) {
        return new PythonResult("error", "", reason, -1, 0, true);
    }
}
